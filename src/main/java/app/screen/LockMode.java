/*
 * Four lock states. get maps an exact, case-sensitive constant name to its value, and any other
 * string, including null, to null.
 */
package app.screen;

public enum LockMode {
    UNLOCK,
    LOCK,
    IMAGE,
    LOCAL;

    public static LockMode get(String str) {
        return UNLOCK.name().equals(str) ? UNLOCK :
                LOCK.name().equals(str) ? LOCK :
                        IMAGE.name().equals(str) ? IMAGE :
                                LOCAL.name().equals(str) ? LOCAL : null;
    }

}
