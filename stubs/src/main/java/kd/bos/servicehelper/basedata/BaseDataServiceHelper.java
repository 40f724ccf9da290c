/* Stand-in for the platform's base data service: org visibility of base data and material unit conversions. */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** Base data is visible to the org that created it; base data with no creating org is shared by all. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (EntityMetadataCache.getDataEntityType(entity).getProperty("createorg") == null) {
            return QFilter.of("1=1");
        }
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "=", null));
    }

    /** The conversion between two units of a material (by its master id), from bd_measureunitconv. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        return BusinessDataServiceHelper.loadSingle("bd_measureunitconv", null, new QFilter[]{
            new QFilter("material", "=", materialId), new QFilter("srcunit", "=", srcUnitId),
            new QFilter("desunit", "=", desUnitId)});
    }
}
