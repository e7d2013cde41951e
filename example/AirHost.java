// The example host: plays the Adobe AIR runtime and the ActionScript app under Robolectric. It
// loads the extension as AIR does, runs the calls file named by -Dcalls (one call a line: the
// function's key, then its arguments) and prints each call, its result, each status event and,
// at the end, the views on screen.
import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.taltator.addapptr.AATKitExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AirHost {
  @Test
  public void run() throws Exception {
    // Routes android.util.Log output, including the extension's log lines, to standard output so
    // that it interleaves with the printed calls and results.
    ShadowLog.stream = System.out;
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AATKitExtension extension = new AATKitExtension();
    // Same order as the AIR runtime: initialize, create the context, then give it the activity and
    // the status listener before any function is called.
    extension.initialize();
    FREContext context = extension.createContext("");
    context.setActivity(activity);
    // The stub context calls this listener synchronously, so a call's events print above its own
    // result line.
    context.setStatusListener((code, level) -> System.out.println("  event " + code + " \"" + level + "\""));
    Map<String, FREFunction> functions = context.getFunctions();

    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
      String[] words = line.trim().split("\\s+");
      // A blank or all-space line trims to empty, splits into one empty word and is skipped.
      if (words[0].isEmpty()) continue;
      System.out.println("> " + line.trim());
      FREFunction function = functions.get(words[0]);
      if (function == null) {
        System.out.println("  unknown function " + words[0] + ", skipped");
        continue;
      }
      FREObject[] args = Arrays.stream(words).skip(1).map(AirHost::parse).toArray(FREObject[]::new);
      // The result prints through FREObject.toString, so a null result and an FREArray both print
      // as null.
      System.out.println("  result " + function.call(context, args));
    }

    FrameLayout content = activity.findViewById(android.R.id.content);
    System.out.println("views on screen: " + content.getChildCount());
    for (int i = 0; i < content.getChildCount(); i++) {
      View view = content.getChildAt(i);
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
      // Gravity prints in hex, e.g. a bottom-centre banner shows 0x51 (CENTER_HORIZONTAL 0x01 |
      // BOTTOM 0x50).
      System.out.printf(
          "  %s gravity=0x%x margins left=%d top=%d right=%d bottom=%d%n",
          view.getClass().getSimpleName(), params.gravity, params.leftMargin, params.topMargin,
          params.rightMargin, params.bottomMargin);
    }
  }

  /** A whole number is an int, true/false a boolean, "" the empty string, [1,9] an int array. */
  static FREObject parse(String word) {
    // A number too large for an int matches the pattern, and parseInt then throws
    // NumberFormatException, which ends the run.
    if (word.matches("-?\\d+")) return FREObject.newObject(Integer.parseInt(word));
    if (word.equals("true") || word.equals("false")) return FREObject.newObject(Boolean.parseBoolean(word));
    // Words never contain spaces, so the two-quote word is the only way to pass an empty string.
    if (word.equals("\"\"")) return FREObject.newObject("");
    // Elements parse by the same rules, e.g. [1,9] gives an FREArray of ints 1 and 9, and [] gives
    // an empty array.
    if (word.startsWith("[") && word.endsWith("]")) {
      String inner = word.substring(1, word.length() - 1);
      return new FREArray(
          inner.isEmpty()
              ? new FREObject[0]
              : Arrays.stream(inner.split(",")).map(AirHost::parse).toArray(FREObject[]::new));
    }
    // Anything else is a string, with the two characters \n turned into a newline so that one word
    // can carry several lines, e.g. age;18\ngender;m.
    return FREObject.newObject(word.replace("\\n", "\n"));
  }
}
