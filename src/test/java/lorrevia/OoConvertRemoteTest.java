package lorrevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.star.frame.XDesktop;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Conversions through an office that is already running, which MTP_UNO_URL names: the build sets it to port 2002 here. */
class OoConvertRemoteTest
{
    @TempDir
    Path dir;

    @Test
    void aConversionGoesThroughTheRunningOfficeAndFailsWhereNoneAnswers() throws Exception
    {
        // This runs before soffice is started, so nothing listens on the port yet.
        assertThrows(NoOpenOfficeException.class, () -> OoConvertTest.convert(dir, "pages.fodt", true, false, 1, 999999, true));

        // A profile under the temporary directory keeps this office apart from any user profile.
        // --accept opens the UNO socket that the conversion connects to.
        Process office = new ProcessBuilder("soffice", "--headless", "--norestore",
                "-env:UserInstallation=" + dir.resolve("profile").toUri(),
                "--accept=socket,host=127.0.0.1,port=2002;urp;")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try
        {
            // Polls every 500 ms until the port accepts a connection. Once tries passes 120, about
            // a minute, the last connection error fails the test.
            for (int tries = 0; ; tries++)
            {
                try (Socket socket = new Socket("127.0.0.1", 2002))
                {
                    break;
                }
                catch (IOException notYet)
                {
                    if (tries > 120)
                        throw notYet;
                    Thread.sleep(500);
                }
            }
            assertEquals(3, OoConvertTest.pages(OoConvertTest.convert(dir, "pages.fodt", true, false, 1, 999999, true)));

            // a failed store leaves no document open in the office
            Files.createDirectories(dir.resolve("failed/pages.fodt.pdf"));
            // A directory occupies the exact target path, so the office cannot write the PDF there
            // and the conversion fails.
            assertThrows(ProcessException.class, () -> OoConvertTest.convert(dir.resolve("failed"), "pages.fodt", true, false, 1, 999999, true));
            // Connects to the same office and asks its desktop for open components. An empty
            // enumeration shows that the failed document was closed.
            XComponentContext context = new OoConvert().getMTPComponentContext();
            XDesktop desktop = UnoRuntime.queryInterface(XDesktop.class,
                    context.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop", context));
            assertFalse(desktop.getComponents().createEnumeration().hasMoreElements());
        }
        finally
        {
            // Descendants are destroyed first, so child processes of soffice do not outlive the
            // launcher.
            office.descendants().forEach(ProcessHandle::destroy);
            office.destroy();
        }
    }
}
