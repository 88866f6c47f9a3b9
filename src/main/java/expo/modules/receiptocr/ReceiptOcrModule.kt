/*
 * Exposes a native module with three asynchronous operations for receipt images: reading their
 * text, rendering PDF pages to JPEG files, and re-encoding an image as base64 JPEG. recognize
 * decodes the image through loadUpright, runs ML Kit Latin text recognition on that bitmap and on
 * an enhance copy, and keeps whichever result score rates higher. renderPdf writes pages into the
 * cache directory and returns file URIs that can be passed back into recognize. Each function
 * first checks for a React context and rejects with its own code on failure.
 */
package expo.modules.receiptocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ReceiptOcrModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ReceiptOcr")

    Function("supportedLanguages") {
      listOf("Latin")
    }

    AsyncFunction("recognize") { uri: String, promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.reject("E_CONTEXT", "Fără context", null)
        return@AsyncFunction
      }

      // Every loading exception becomes null, so one E_IMAGE rejection covers both unreadable
      // streams and failed decodes.
      val bitmap = try {
        loadUpright(context, Uri.parse(uri))
      } catch (e: Exception) {
        null
      }
      if (bitmap == null) {
        promise.reject("E_IMAGE", "Imaginea bonului nu a putut fi citită.", null)
        return@AsyncFunction
      }

      try {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // The enhanced copy has a different size, so each bitmap stays paired with its own result
        // and coordinates are later divided by the dimensions of the bitmap actually recognized.
        val variants = listOf(bitmap, enhance(bitmap))
        // Recunoaștem ambele variante și păstrăm rezultatul cu scorul cel mai mare.
        val visions = try {
          variants.map {
            // Tasks.await blocks this thread until recognition finishes. Rotation is passed as 0
            // because loadUpright has already applied the Exif rotation.
            it to Tasks.await(recognizer.process(InputImage.fromBitmap(it, 0)))
          }
        } finally {
          recognizer.close()
        }
        // With >= a tie keeps the earlier pair, so the unenhanced bitmap wins equal scores.
        val (source, visionText) = visions.reduce { a, b -> if (score(a.second) >= score(b.second)) a else b }

        val width = source.width.toDouble()
        val height = source.height.toDouble()
        val lines = ArrayList<Map<String, Any>>()
        for (block in visionText.textBlocks) {
          for (line in block.lines) {
            // Lines without a bounding box are skipped and never reach the result.
            val box = line.boundingBox ?: continue
            lines.add(
              mapOf(
                "text" to line.text,
                "confidence" to line.confidence.toDouble(),
                // Normalizat: geometria nu mai depinde de rezoluția imaginii.
                "x" to box.left / width,
                "y" to box.top / height,
                "w" to box.width() / width,
                "h" to box.height() / height,
              )
            )
          }
        }

        // The reported size is that of the chosen bitmap, which may be the enlarged enhanced copy.
        promise.resolve(mapOf("width" to source.width, "height" to source.height, "lines" to lines))
      } catch (e: Exception) {
        promise.reject("E_OCR", "Textul nu a putut fi citit.", e)
      }
    }

    // Randează cel mult maxPages pagini ca JPEG-uri în cache și întoarce URI-urile lor.
    AsyncFunction("renderPdf") { uri: String, maxDimension: Double, maxPages: Int, promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.reject("E_CONTEXT", "Fără context", null)
        return@AsyncFunction
      }

      try {
        val descriptor = context.contentResolver.openFileDescriptor(Uri.parse(uri), "r")
        if (descriptor == null) {
          promise.reject("E_PDF", "PDF-ul nu a putut fi deschis.", null)
          return@AsyncFunction
        }

        val images = ArrayList<String>()
        descriptor.use {
          PdfRenderer(it).use { renderer ->
            val pageCount = min(renderer.pageCount, max(1, maxPages))
            for (pageIndex in 0 until pageCount) {
              renderer.openPage(pageIndex).use { page ->
                // Lățimea ajunge la maxDimension px, înălțimea la cel mult 10000 px,
                // iar scala e plafonată la 8x.
                val scale = min(min(maxDimension / page.width, 10000.0 / page.height), 8.0)
                val scaledWidth = max((page.width * scale).roundToInt(), 1)
                val scaledHeight = max((page.height * scale).roundToInt(), 1)
                val bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)
                // JPEG has no alpha channel, so without a white fill any transparent, unpainted
                // areas would encode as black.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // The random UUID keeps files from different calls apart, and the page index
                // suffix records page order.
                val file = File(context.cacheDir, "bugetel-pdf-${UUID.randomUUID()}-$pageIndex.jpg")
                FileOutputStream(file).use { out ->
                  bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
                }
                // Pixel memory is freed before the next page is allocated, which limits peak
                // memory on long documents.
                bitmap.recycle()
                images.add(Uri.fromFile(file).toString())
              }
            }
          }
        }
        if (images.isEmpty()) {
          promise.reject("E_PDF", "PDF-ul nu are pagini care să poată fi citite.", null)
          return@AsyncFunction
        }
        promise.resolve(images)
      } catch (e: SecurityException) {
        promise.reject("E_PDF_LOCKED", "PDF-ul e protejat cu parolă.", e)
      } catch (e: Exception) {
        promise.reject("E_PDF", "PDF-ul nu a putut fi deschis.", e)
      }
    }

    // Comprimare lossy: bord lung ≤ maxDimension px, JPEG la calitatea cerută,
    // întoarce base64-ul.
    AsyncFunction("compress") { uri: String, maxDimension: Double, quality: Double, promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.reject("E_CONTEXT", "Fără context", null)
        return@AsyncFunction
      }

      try {
        val source = loadUpright(context, Uri.parse(uri))
        if (source == null) {
          promise.reject("E_IMAGE", "Imaginea bonului nu a putut fi citită.", null)
          return@AsyncFunction
        }

        // The scale is capped at 1, so images are only shrunk, never enlarged. Example: 4000×3000
        // with maxDimension 1000 gives 0.25 and a 1000×750 output.
        val scale = min(1.0, maxDimension / max(source.width, source.height))
        val bitmap = Bitmap.createScaledBitmap(
          source,
          (source.width * scale).roundToInt(),
          (source.height * scale).roundToInt(),
          true,
        )
        val output = ByteArrayOutputStream()
        // quality arrives as a fraction and Android expects 0–100, so 0.8 becomes 80.
        bitmap.compress(Bitmap.CompressFormat.JPEG, (quality * 100).roundToInt(), output)
        promise.resolve(Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP))
      } catch (e: Exception) {
        promise.reject("E_JPEG", "Imaginea nu a putut fi comprimată.", e)
      }
    }
  }

  // Scor = Σ încredere × caractere alfanumerice pe linie.
  private fun score(text: Text): Double {
    var sum = 0.0
    for (block in text.textBlocks) {
      for (line in block.lines) {
        sum += line.confidence.toDouble() * line.text.count { it.isLetterOrDigit() }
      }
    }
    return sum
  }

  // Încarcă imaginea subeșantionată (latura lungă ≤ 4096 px) și o rotește
  // după orientarea din Exif.
  private fun loadUpright(context: Context, uri: Uri): Bitmap? {
    // The first pass reads only the dimensions, without allocating pixels. The stream is reopened
    // for each pass because a decode consumes it.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use {
      BitmapFactory.decodeStream(it, null, bounds)
    }
    var sample = 1
    // The sample doubles until the long side fits. Example: 12000 px gives 12000 at 1 and 6000 at
    // 2, then 3000 at 4, so the sample is 4. If the bounds could not be read, outWidth stays
    // negative and the sample remains 1.
    while (max(bounds.outWidth, bounds.outHeight) / sample > 4096) {
      sample *= 2
    }

    var image = context.contentResolver.openInputStream(uri)?.use {
      BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
        inSampleSize = sample
      })
    } ?: return null

    // A third stream is used for Exif. Any failure falls back to normal orientation, so images
    // without Exif still load.
    val orientation = try {
      context.contentResolver.openInputStream(uri)?.use {
        ExifInterface(it).getAttributeInt(
          ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL,
        )
      } ?: ExifInterface.ORIENTATION_NORMAL
    } catch (e: Exception) {
      ExifInterface.ORIENTATION_NORMAL
    }
    // Only the three pure rotations are applied. Every other orientation value, including mirrored
    // ones, leaves the bitmap as decoded.
    val degrees = when (orientation) {
      ExifInterface.ORIENTATION_ROTATE_90 -> 90f
      ExifInterface.ORIENTATION_ROTATE_180 -> 180f
      ExifInterface.ORIENTATION_ROTATE_270 -> 270f
      else -> 0f
    }
    if (degrees != 0f) {
      // For 90° and 270° the rotation swaps width and height.
      image = Bitmap.createBitmap(
        image, 0, 0, image.width, image.height,
        Matrix().apply { postRotate(degrees) }, true
      )
    }
    return image
  }

  // Varianta gri cu contrast puternic, mărită până la ~1600 px lățime (cel mult 2x).
  private fun enhance(src: Bitmap): Bitmap {
    // Example: width 800 gives min(2, 2) = 2 and width 1200 gives 1.33, while widths of 1600 and
    // above stay at 1.
    val scale = if (src.width < 1600) min(2f, 1600f / src.width) else 1f
    // Latura lungă e plafonată la 4096 px.
    val capped = scale * min(1f, 4096f / (max(src.width, src.height) * scale))
    val width = (src.width * capped).roundToInt().coerceAtLeast(1)
    val height = (src.height * capped).roundToInt().coerceAtLeast(1)

    val grayContrast = ColorMatrix().apply {
      setSaturation(0f)
      val c = 1.6f
      // The offset keeps mid-gray fixed at 127.5 × 1.6 − 76.5 = 127.5, so values spread away from
      // the middle and are clamped to 0–255. postConcat applies this after the desaturation.
      val t = (-0.5f * c + 0.5f) * 255f
      postConcat(ColorMatrix(floatArrayOf(
        c, 0f, 0f, 0f, t,
        0f, c, 0f, 0f, t,
        0f, 0f, c, 0f, t,
        0f, 0f, 0f, 1f, 0f,
      )))
    }
    val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
      colorFilter = ColorMatrixColorFilter(grayContrast)
    }
    // A null source rectangle draws the whole bitmap scaled into the destination, with bilinear
    // filtering from FILTER_BITMAP_FLAG.
    Canvas(out).drawBitmap(src, null, Rect(0, 0, width, height), paint)
    return out
  }
}
