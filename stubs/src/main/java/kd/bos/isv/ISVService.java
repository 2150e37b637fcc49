// Stand-in for the platform's ISVService: the developer (ISV) whose objects the designers create, from the setting
// bos.isv.id (empty by default).
package kd.bos.isv;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("bos.isv.id", ""));
    }
}
