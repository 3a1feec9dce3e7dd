package dravedor.erp.gotmodel.util;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.Locale;

/**
 * 模型文件工具
 */
public class GOTDom4jUtils {

    /**
     * The type's folder under got/: its name in lower case, such as "form".
     */
    public static String getEntityTypeRelativePath(EntityType entityType) {
        return entityType.name().toLowerCase(Locale.ROOT);
    }
}
