/*
 * Robolectric shadows for ML Kit text recognition: the recognizer is native Android code that cannot
 * load on the JVM. The client hands each bitmap on to Debian's Tesseract (TSV output, English and
 * Romanian) and builds real Text, TextBlock and Line objects from its words: a line's text, its
 * bounding box in the bitmap's pixels and its mean word confidence scaled to 0-1.
 */
package stubs.shadows;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * The options are ignored, so every client uses the same English and Romanian Tesseract run. The
 * task that process returns is already complete, because recognition runs on the calling thread.
 */
@Implements(TextRecognition.class)
public class ShadowTextRecognition {
  @Implementation
  protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
    return (TextRecognizer) Proxy.newProxyInstance(TextRecognizer.class.getClassLoader(), new Class<?>[] {TextRecognizer.class},
      (proxy, method, args) -> method.getName().equals("process") ? recognize(((InputImage) args[0]).getBitmapInternal()) : null);
  }

  private static Task<Text> recognize(Bitmap bitmap) {
    try {
      File png = File.createTempFile("ocr", ".png");
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      ProcessBuilder builder = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "eng+ron", "tsv")
        .redirectError(ProcessBuilder.Redirect.DISCARD);
      builder.environment().put("OMP_THREAD_LIMIT", "1");
      Process process = builder.start();
      String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      int exit = process.waitFor();
      png.delete();
      if (exit != 0) throw new IOException("tesseract exited with " + exit);

      // Columns: level page block paragraph line word left top width height confidence text.
      Map<String, List<String[]>> lineWords = new LinkedHashMap<>();
      for (String row : tsv.split("\n")) {
        String[] cells = row.split("\t");
        if (cells.length == 12 && cells[0].equals("5") && !cells[11].isBlank()) {
          lineWords.computeIfAbsent(cells[2] + "." + cells[3] + "." + cells[4], key -> new ArrayList<>()).add(cells);
        }
      }
      Map<String, List<Text.Line>> blockLines = new LinkedHashMap<>();
      for (List<String[]> words : lineWords.values()) {
        StringJoiner text = new StringJoiner(" ");
        Rect box = null;
        float confidence = 0;
        for (String[] word : words) {
          int left = Integer.parseInt(word[6]);
          int top = Integer.parseInt(word[7]);
          Rect wordBox = new Rect(left, top, left + Integer.parseInt(word[8]), top + Integer.parseInt(word[9]));
          if (box == null) box = wordBox;
          else box.union(wordBox);
          text.add(word[11]);
          confidence += Float.parseFloat(word[10]) / 100f / words.size();
        }
        blockLines.computeIfAbsent(words.get(0)[2], key -> new ArrayList<>()).add(
          new Text.Line(text.toString(), box, corners(box), "und", null, new ArrayList<>(), confidence, 0f));
      }
      List<Text.TextBlock> blocks = new ArrayList<>();
      StringJoiner all = new StringJoiner("\n");
      for (List<Text.Line> lines : blockLines.values()) {
        StringJoiner text = new StringJoiner("\n");
        Rect box = new Rect(lines.get(0).getBoundingBox());
        for (Text.Line line : lines) {
          text.add(line.getText());
          box.union(line.getBoundingBox());
        }
        blocks.add(new Text.TextBlock(text.toString(), box, corners(box), "und", null, lines));
        all.add(text.toString());
      }
      return Tasks.forResult(new Text(all.toString(), blocks));
    } catch (Exception e) {
      return Tasks.forException(e);
    }
  }

  private static List<Point> corners(Rect box) {
    return Arrays.asList(new Point(box.left, box.top), new Point(box.right, box.top),
      new Point(box.right, box.bottom), new Point(box.left, box.bottom));
  }

  /** ML Kit's own InputImage.fromBitmap logs through ML Kit's runtime, which is not here. */
  @Implements(InputImage.class)
  public static class ShadowInputImage {
    @Implementation
    protected static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
      return ReflectionHelpers.callConstructor(InputImage.class,
        ClassParameter.from(Bitmap.class, bitmap), ClassParameter.from(int.class, rotationDegrees));
    }
  }
}
