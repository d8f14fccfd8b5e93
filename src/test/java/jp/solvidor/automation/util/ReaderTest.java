/*
 * Checks PDFReader by writing a one-page PDF with PDFBox and reading its text back, and checks
 * that YamlReader loads a classpath resource as a map.
 */
package jp.solvidor.automation.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Test;

public class ReaderTest {

  @Test
  public void pdfReaderReadsText() throws Exception {
    File file = File.createTempFile("reader", ".pdf");
    try (PDDocument document = new PDDocument()) {
      PDPage page = new PDPage();
      document.addPage(page);
      try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
        stream.beginText();
        stream.setFont(PDType1Font.HELVETICA, 12);
        // The offset places the text on the page. Without it, the text would start at the
        // bottom-left corner.
        stream.newLineAtOffset(50, 700);
        stream.showText("Hello PDF");
        stream.endText();
      }
      document.save(file);
    }
    // Extracted text ends with a line break, so the result is trimmed before comparing.
    assertEquals("Hello PDF", PDFReader.getText(file.getPath()).trim());
  }

  @Test
  public void yamlReaderLoadsAResource() {
    // reader.yml holds a mapping, so its result is cast to Map.
    Map<?, ?> yaml = (Map<?, ?>) YamlReader.read("/reader.yml");
    assertEquals("value", yaml.get("key"));
  }
}
