/*
 * Kinds of model entity. An entity's simple name ends with its kind; for example, OrderForm is a
 * Form.
 */
package dravedor.erp.gotmodel.core;

/**
 * 模型实体类型
 */
public enum EntityType {
    Form,
    View,
    Report
}
