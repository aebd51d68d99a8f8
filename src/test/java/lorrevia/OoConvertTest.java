/*
 * Runs OoConvert.ConvertDocument on sample documents under src/test/resources and inspects the
 * resulting PDFs with poppler's pdfinfo and pdftotext. convert writes each result into the given
 * directory as the source name plus .pdf and returns that path. pages and poppler parse the tool
 * output and fail the test when a tool exits non-zero. OoConvertRemoteTest reuses convert and
 * pages as static helpers. The office stays up between tests, and an after-all hook destroys every
 * descendant of this JVM.
 */
package lorrevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Conversions through the office that Bootstrap.bootstrap() starts (MTP_UNO_URL unset), called as main calls them. */
class OoConvertTest
{
    /** Relative, as a user may name a document on the command line. */
    static final Path RESOURCES = Path.of("src/test/resources");

    @TempDir
    Path dir;

    /** Converts a test document into dir, with main's defaults for print optimisation and bookmarks. */
    static Path convert(Path dir, String source, Boolean pdfa, Boolean pageRange, int start, int end,
            Boolean useDefPageForODS, String... custom) throws Exception
    {
        Path target = dir.resolve(source + ".pdf");
        // Custom options go into a fresh ArrayList, so ConvertDocument receives a mutable list
        // even when none are given.
        new OoConvert().ConvertDocument(RESOURCES.resolve(source).toString(), target.toString(), pdfa,
                pageRange, start, end, false, false, useDefPageForODS, new ArrayList<>(List.of(custom)));
        return target;
    }

    /** What a poppler tool (pdfinfo, pdftotext) prints for a PDF. */
    static String poppler(String... command) throws Exception
    {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        // The tool's output is used as the assertion message, so a failing pdfinfo or pdftotext
        // shows its error text.
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    static int pages(Path pdf) throws Exception
    {
        // Takes the count from pdfinfo's "Pages:" line. If no such line appears, find returns
        // false and the test fails.
        Matcher m = Pattern.compile("Pages:\\s+(\\d+)").matcher(poppler("pdfinfo", pdf.toString()));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @AfterAll
    static void stopTheOffice()
    {
        // Bootstrap.bootstrap() leaves the office running under this JVM, so every descendant
        // process is destroyed once all tests are done.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }

    @Test
    void aTextDocumentIsPdfaByDefaultAndPlainPdfOnRequest() throws Exception
    {
        Path pdf = convert(dir, "pages.fodt", true, false, 1, 999999, true);
        assertEquals(3, pages(pdf));
        // A pdfaid:part value of 1 in the XMP metadata marks PDF/A-1.
        assertTrue(poppler("pdfinfo", "-meta", pdf.toString()).contains("<pdfaid:part>1</pdfaid:part>"));

        pdf = convert(dir, "pages.fodt", false, false, 1, 999999, true);
        assertFalse(poppler("pdfinfo", "-meta", pdf.toString()).contains("pdfaid:part"));
    }

    @Test
    void aPageRangeExportsJustThosePagesAndAnInvertedOneIsRefused() throws Exception
    {
        // The range 2 to 3 of the three-page document must give two pages, carrying only the
        // second and third pages' text.
        Path pdf = convert(dir, "pages.fodt", true, true, 2, 3, true);
        assertEquals(2, pages(pdf));
        String text = poppler("pdftotext", pdf.toString(), "-");
        assertTrue(text.contains("Second page") && text.contains("Third page"));
        assertFalse(text.contains("First page"));

        // A start after the end is refused with ProcessException.
        assertThrows(ProcessException.class, () -> convert(dir, "pages.fodt", true, true, 3, 2, true));
    }

    @Test
    void spreadsheetPagesAre3mSquareUnlessTheDocumentsSizeIsUsed() throws Exception
    {
        Path pdf = convert(dir, "sheet.fods", true, false, 1, 999999, false);
        // 8503.94 pt is 300 cm at 72 pt per inch: 300 / 2.54 × 72 ≈ 8503.94. The last argument of
        // false means the document's own page size is not used.
        assertTrue(poppler("pdfinfo", pdf.toString()).contains("Page size:       8503.94 x 8503.94 pts"));

        pdf = convert(dir, "sheet.fods", true, false, 1, 999999, true);
        assertFalse(poppler("pdfinfo", pdf.toString()).contains("8503.94"));
    }

    @Test
    void aCsvIsSplitIntoColumnsByTheImportOption() throws Exception
    {
        // With the import option string, the CSV is split into cells, so no semicolon survives in
        // the exported text. WHOLESPREADSHEETLAYOUT is passed as a second custom option.
        Path pdf = convert(dir, "people.csv", true, false, 1, 999999, true, "CSV_IMPORT=59,34,76,1", "WHOLESPREADSHEETLAYOUT");
        String text = poppler("pdftotext", pdf.toString(), "-");
        assertTrue(text.contains("London"));
        assertFalse(text.contains(";"));
    }
}
