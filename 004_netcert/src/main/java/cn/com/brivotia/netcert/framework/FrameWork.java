/*
 * Joins the package's implementation title and version with a space, each "" when absent, giving "
 * " if both are absent.
 */
package cn.com.brivotia.netcert.framework;

public class FrameWork {
    public static String getVersion() {
        Package pack = FrameWork.class.getPackage();
        String name = pack.getImplementationTitle();
        String version = pack.getImplementationVersion();
        if (name == null)
            name = "";
        if (version == null)
            version = "";
        return name + " " + version;
    }
}
