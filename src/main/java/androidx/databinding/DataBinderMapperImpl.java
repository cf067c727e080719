/*
 * Data binding lookups go through the app module's mapper, which is registered here when this
 * object is built.
 */
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.bravonex.app.AppDataBinderMapper());
    }
}
