import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR on a class path, so this copies the classes of every AAR in a
 * folder (its classes.jar and libs/*.jar) into a class folder.
 * Usage: java tools/AarClasses.java AAR_FOLDER CLASS_FOLDER
 */
public class AarClasses
{
    public static void main(String[] args) throws IOException
    {
        Path w_out = Paths.get(args[1]);
        if (!Files.isDirectory(Paths.get(args[0])))
            return;
        try (DirectoryStream<Path> w_aars = Files.newDirectoryStream(Paths.get(args[0]), "*.aar")) {
            for (Path w_aar : w_aars) {
                try (ZipFile w_zip = new ZipFile(w_aar.toFile())) {
                    for (ZipEntry w_entry : Collections.list(w_zip.entries())) {
                        if (w_entry.getName().endsWith(".jar"))
                            unjar(new ZipInputStream(w_zip.getInputStream(w_entry)), w_out);
                    }
                }
            }
        }
    }

    private static void unjar(ZipInputStream p_in, Path p_out) throws IOException
    {
        for (ZipEntry w_entry; (w_entry = p_in.getNextEntry()) != null; ) {
            if (!w_entry.getName().endsWith(".class"))
                continue;
            Path w_file = p_out.resolve(w_entry.getName());
            Files.createDirectories(w_file.getParent());
            Files.copy(p_in, w_file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
