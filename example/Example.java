import com.sun.deploy.Environment;
import com.sun.deploy.config.Platform;
import com.sun.deploy.util.WinRegistry;

import java.io.File;

/**
 * What a caller of the platform layer does: an installer registers two JREs, then the toolkit
 * lists them, takes the current one as its Java home and finds its folders.
 * Run by the pom (mvn -B -q process-classes exec:exec@example), on the stand-in host.
 */
public class Example {

    /**
     * Both JRE entries are written as subkeys under this key, and CurrentVersion is written on the
     * key itself.
     */
    private static final String JRE_KEY = "SOFTWARE\\JavaSoft\\Java Runtime Environment";

    public static void main(String[] args) {
        // This runs before any platform call, so the first deployment-home lookup sees target/jre.
        Environment.setJavaHome(new File("target/jre").getAbsolutePath());
        Platform platform = Platform.get();

        // When WINDOWS_ROOT is unset, each home below begins with the text "null".
        String root = System.getenv("WINDOWS_ROOT");
        WinRegistry.setStringValue(WinRegistry.HKEY_LOCAL_MACHINE, JRE_KEY + "\\1.7", "JavaHome",
                root + "/Program Files/Java/jre7");
        WinRegistry.setStringValue(WinRegistry.HKEY_LOCAL_MACHINE, JRE_KEY + "\\1.8", "JavaHome",
                root + "/Program Files/Java/jre8");
        // This is written last, once both subkeys exist, and it names one of them.
        WinRegistry.setStringValue(WinRegistry.HKEY_LOCAL_MACHINE, JRE_KEY, "CurrentVersion", "1.8");

        System.out.println("installed JREs (version, home): " + platform.getInstalledJREList());
        // This runs after CurrentVersion is set, so the Java home printed next can follow the 1.8
        // entry.
        platform.resetJavaHome();
        System.out.println("java home: " + Environment.getDeploymentHome());
        System.out.println("user home: " + platform.getUserHome());
        System.out.println("roaming user home: " + platform.getRoamingUserHome());
    }
}
