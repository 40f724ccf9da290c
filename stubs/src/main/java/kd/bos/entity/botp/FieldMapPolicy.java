/* Stand-in for the platform type kd.bos.entity.botp.FieldMapPolicy: the field maps of a conversion rule. */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class FieldMapPolicy {

    private final List<FieldMapItem> fieldMaps = new ArrayList<>();

    /** The live list; the engine and plugins add to it before the bills are copied. */
    public List<FieldMapItem> getFieldMaps() {
        return fieldMaps;
    }
}
