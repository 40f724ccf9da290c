/* Stand-in for the platform's main entity type of a bill (AbstractConvertPlugIn.getTgtMainType()): here only its entity key. */
package kd.bos.entity;

public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    /** The entity key, e.g. "pm_xspurorderbill" (what ExtendedDataEntitySet.FindByEntityKey takes). */
    @Override
    public String toString() {
        return name;
    }
}
