/*
 * Calls one function of ReceiptOcrModule's Expo definition, chosen by the fn property, and prints
 * its result as JSON or, when the call is rejected, the rejection's code and message. Afterwards
 * it copies the cache files the call wrote to target/example-output.
 */
package expo.modules.receiptocr;

import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.CodedException;
import expo.modules.kotlin.modules.ModuleDefinition;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutionException;

/**
 * Does Expo's part, not run by `mvn test`: mvn -q test -Dtest=ReceiptOcrExample -Dfn=recognize -Duri=file:///abs/receipt.jpg
 * (-Dfn=renderPdf -DmaxDimension=1000 -DmaxPages=5, -Dfn=compress -DmaxDimension=1000 -Dquality=0.8, -Dfn=supportedLanguages).
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptOcrExample {
  @Test
  public void call() throws Exception {
    ReceiptOcrModule module = new ReceiptOcrModule();
    // The module needs an app context; without one recognize rejects with E_CONTEXT.
    module.setAppContext(new AppContext(RuntimeEnvironment.getApplication()));
    ModuleDefinition definition = module.definition();
    String fn = System.getProperty("fn");
    // supportedLanguages is a synchronous call with no arguments, so it skips the async path.
    if (fn.equals("supportedLanguages")) {
      System.out.println(JSONObject.wrap(definition.call(fn)));
      return;
    }
    String uri = System.getProperty("uri");
    // recognize takes only the uri; renderPdf takes uri, maxDimension as a double and maxPages as
    // an Integer (null when the property is unset); compress takes uri, maxDimension and quality,
    // both doubles.
    Object[] args = fn.equals("recognize") ? new Object[] {uri} : new Object[] {uri, Double.valueOf(System.getProperty("maxDimension")),
      fn.equals("renderPdf") ? (Object) Integer.getInteger("maxPages") : Double.valueOf(System.getProperty("quality"))};
    try {
      System.out.println(JSONObject.wrap(definition.callAsync(fn, args).get()));
    } catch (ExecutionException e) {
      // A rejected async call surfaces from get() as an ExecutionException wrapping the module's
      // CodedException.
      CodedException rejection = (CodedException) e.getCause();
      System.out.println("rejected " + rejection.getCode() + ": " + rejection.getMessage());
    }
    // Robolectric deletes its files when the run ends: a copy of the cache stays in target/example-output.
    File kept = new File("target/example-output");
    kept.mkdirs();
    for (File file : RuntimeEnvironment.getApplication().getCacheDir().listFiles()) {
      Files.copy(file.toPath(), new File(kept, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
