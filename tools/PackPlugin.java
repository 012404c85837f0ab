/*
 * Builds the plugin asset in one pass. It zips a classes tree into an in-memory jar, then wraps
 * that jar and a one-line listing in a second in-memory zip. It then writes the header fields and
 * that zip to the output path. Arguments are positional, and args[5] is read before the output
 * file is opened, so fewer than six arguments throw before anything is written.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Build step: packs the ADAS core's compiled classes as the plugin asset that DexPluginLoader
 * reads. The asset is length-prefixed fields (big-endian int lengths): model, "name", entry class,
 * "class", version, the pack's size as an int, "filesize", the pack's length as an int; then the
 * pack, a zip of update/filesystem_config.txt and the class file it lists (a jar).
 *
 * Usage: java PackPlugin.java <classes dir> <package dir> <model> <entry class> <version> <out>
 */
public class PackPlugin {

	public static void main(String[] args) throws IOException {
		Path classes = Paths.get(args[0]);
		String jarName = args[2] + ".jar";
		// Entry names are taken relative to the classes root rather than the package dir, so the
		// jar keeps package paths: classes dir out and package dir com/a turn out/com/a/B.class
		// into com/a/B.class.
		byte[] jar = zip(classes, classes.resolve(args[1]));
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		// The pack is finished in memory before the asset is opened because its length must
		// precede it. Closing this stream writes the zip's central directory, so pack.size() is
		// final only after the try block.
		try (ZipOutputStream zos = new ZipOutputStream(pack)) {
			put(zos, "update/filesystem_config.txt", (jarName + " DEX\n").getBytes(StandardCharsets.UTF_8));
			put(zos, "update/" + jarName, jar);
		}
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[5]))) {
			for (String field : new String[]{args[2], "name", args[3], "class", args[4]}) {
				field(out, field);
			}
			// The same 4-byte pack length appears twice: once unlabelled after the version, and
			// once after "filesize".
			out.writeInt(pack.size());
			field(out, "filesize");
			out.writeInt(pack.size());
			pack.writeTo(out);
		}
	}

	private static byte[] zip(Path root, Path dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(dir)) {
			// Sorting fixes the entry order, so the same classes always give the same jar.
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
			for (Path file : files) {
				// On Windows the separator is a backslash, so it is swapped for the '/' that zip
				// entry names use.
				put(zos, root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
			}
		}
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zos, String name, byte[] data) throws IOException {
		zos.putNextEntry(new ZipEntry(name));
		zos.write(data);
		zos.closeEntry();
	}

	private static void field(DataOutputStream out, String value) throws IOException {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The prefix counts UTF-8 bytes rather than chars, so "name" writes the int 4 and then 4
		// bytes.
		out.writeInt(bytes.length);
		out.write(bytes);
	}
}
