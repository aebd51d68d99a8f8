/*
 * Tests MTPOpenOffice's command-line behaviour by launching it in a separate JVM and checking its
 * exit code and combined output, plus one direct call to indexFile. Each test gets a fresh
 * temporary directory holding a small text document that is written before the test runs. The run
 * helper picks the java.library.path: target's absolute path when the native library should load,
 * or the temporary directory when loading should fail. The asserted exit codes and message
 * fragments mirror the program's own reporting, so changing either means changing these
 * expectations.
 */
package lorrevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MTPOpenOfficeTest
{
    @TempDir
    Path dir;

    String doc;

    record Run(int exit, String out) {}

    @BeforeEach
    void writeDocument() throws Exception
    {
        doc = Files.writeString(dir.resolve("doc.txt"), "text").toString();
    }

    /** Runs MTPOpenOffice as its users do, in a java process of its own, with the stand-in on the library path or none. */
    private Run run(boolean withStandIn, String... args) throws Exception
    {
        // The child inherits this JVM's class path so it runs the classes under test. Pointing
        // java.library.path at the temporary directory, which holds only doc.txt, leaves no native
        // library for it to find.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + (withStandIn ? new File("target").getAbsolutePath() : dir.toString()),
                "-cp", System.getProperty("java.class.path"), "lorrevia.MTPOpenOffice"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a child that writes more than the pipe
        // buffer holds cannot block forever waiting for a reader.
        String out = new String(process.getInputStream().readAllBytes());
        return new Run(process.waitFor(), out);
    }

    @Test
    void commandLineErrorsExitWithTheirCodes() throws Exception
    {
        Run none = run(true);
        assertEquals(10, none.exit());
        assertTrue(none.out().contains("Argument missing!") && none.out().contains("Usage:"));
        // An unknown -f value and a non-numeric -s value each produce their own exit code.
        assertEquals(10, run(true, doc, "-f", "XYZ").exit());
        assertEquals(31, run(true, doc, "-s", "one").exit());
    }

    @Test
    void withoutTheNativeLibraryExits24() throws Exception
    {
        Run result = run(false, doc);
        assertEquals(24, result.exit());
        assertTrue(result.out().contains("failed to load native library"));
    }

    @Test
    void theStandInNeverActivatesAfterTheOutputFolderIsMade() throws Exception
    {
        Path out = dir.resolve("made/here");
        // The nested output folder does not exist yet. The final assertion shows it is created,
        // parents included, even though the run then stops because the library is not activated.
        Run result = run(true, doc, "-p", out.toString(), "-1", dir.toString(), "-2", dir.toString(), "-h");
        assertEquals(22, result.exit());
        assertTrue(result.out().startsWith("MTPOpenOffice Version 1.2.000"));
        assertTrue(result.out().contains("MTP Library Version: "));
        assertTrue(result.out().contains("Library not activated, cancelling"));
        assertTrue(Files.isDirectory(out));
    }

    @Test
    void anOutputPathThatIsAFileExits20() throws Exception
    {
        Run result = run(true, doc, "-p", doc);
        assertEquals(20, result.exit());
        assertTrue(result.out().contains("is already a file!"));
    }

    @Test
    void indexFileNumbersATargetThatExists() throws Exception
    {
        Files.createFile(dir.resolve("a.pdf"));
        // a.pdf exists, so indexFile puts a four-digit counter before the extension. b.pdf does
        // not exist, so its name comes back unchanged.
        assertEquals(dir + "/a0001.pdf", MTPOpenOffice.indexFile(dir + "/a.pdf"));
        assertEquals(dir + "/b.pdf", MTPOpenOffice.indexFile(dir + "/b.pdf"));
    }
}
