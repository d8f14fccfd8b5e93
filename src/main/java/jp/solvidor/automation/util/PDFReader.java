/*
 * Loads a PDF file with PDFBox and returns the text of every page as one string, closing the
 * document even when extraction throws.
 */
package jp.solvidor.automation.util;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * PDFReader
 * PDFを読む
 */
public class PDFReader {
  public static String getText(String pathString) throws IOException {
    PDDocument document = PDDocument.load(new File(pathString));
    try {
      PDFTextStripper pdfStripper = new PDFTextStripper();
      return pdfStripper.getText(document);
    } finally {
      document.close();
    }
  }
}
