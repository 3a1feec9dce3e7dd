package dravedor.erp.gotmodel.core;

/**
 * 模型实体工具
 */
public class GOTHelper {

    /**
     * An entity id is "&lt;plugin&gt;.&lt;simple name&gt;", and the simple name ends with its type:
     * "sales.OrderForm" is a Form. Returns null for a null id or a simple name of no type.
     */
    public static EntityType getEntityType(String entityId) {
        if (entityId == null) {
            return null;
        }
        String simpleName = entityId.substring(entityId.lastIndexOf(".") + 1);
        for (EntityType entityType : EntityType.values()) {
            if (simpleName.endsWith(entityType.name())) {
                return entityType;
            }
        }
        return null;
    }
}
