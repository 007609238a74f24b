/*
 * Copies the current row of a JDBC ResultSet into a JavaBean in one of two ways: through
 * commons-beanutils property setters, or by writing the bean's declared fields directly through
 * reflection. The constructor reads the result set metadata once. It precomputes names, SQL types
 * and indexes, per column in setter mode or per field in reflection mode. So one converter is
 * built for a query's column layout, and convert is then called once for each row after the caller
 * has advanced the cursor. In setter mode, a column name containing dots is routed to a nested
 * bean, which getTargetObj creates when it is absent.
 */
package com.renletro.foundation.dbutil;

import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Description: ResultSet到 JavaBean的转换器
 * 可以有两种方式转换:1.采用BeanUtils的PropertyUtils工具，2.采用反射直接赋值
 * 采用BeanUtils方式时支持以"."分隔的嵌套属性赋值
 * </p>
 *
 */

public class ResultSetBeanConverter<T> {

    /**
     * Used only by convertWithBeanUtil, to record which bean and property a failed assignment hit
     * before the exception is rethrown.
     */
    private static Log log = LogFactory.getLog(ResultSetBeanConverter.class);

    /**
     * Holder that getTargetObj fills in place with the object that finally owns a possibly dotted
     * column name, plus the last segment of that name; for "addr.city", target becomes the bean's
     * addr object and propertyName becomes "city".
     */
    private static class TargetObjInfo {
        Object target;

        String propertyName;

    }

    /**
     * Reflection mode only: the bean class's own declared fields, in the order getDeclaredFields
     * returned them; fieldColIndex, columnTypes and fieldTypeClass are indexed the same way in
     * that mode.
     */
    private Field[] fields;

    /**
     * 1-based JDBC column index for each field, or -1 when no column name matched;
     * convertWithoutBeanUtil skips any entry that is zero or less.
     */
    private int[] fieldColIndex;

    /**
     * Setter mode only: the column names, stored at column index minus one.
     */
    private String[] columnNames;

    /**
     * Holds one SQL type per column (0-based) in setter mode but one per field in reflection mode,
     * where -1 marks a field that matched no column.
     */
    private int[] columnTypes;

    /**
     * Reflection mode: each field's declared type, used to choose between getters for CLOB, date,
     * DECIMAL/NUMERIC and BIT columns.
     */
    private Class[] fieldTypeClass;

    /**
     * Left at 0 if the constructor returns early; in that case useBeanUtil also stays false and
     * fields stays null, so convert does nothing.
     */
    private int columnCount = 0;

    /**
     * getTargetObj adds an entry keyed by the full column name when none exists, so a dotted
     * column such as "addr.city" maps to the nested bean's "city" descriptor.
     */
    private Map<String, PropertyDescriptor> propertyDescriptorMap = new StringHashMap<PropertyDescriptor>();

    private boolean useBeanUtil = false;

    /**
     * One holder reused for every column of every convert call, so its contents are only
     * meaningful right after getTargetObj returns.
     */
    private TargetObjInfo targetObj = new TargetObjInfo();

    /**
     * 构造函数
     */
    public ResultSetBeanConverter(ResultSetMetaData rsmd, Class<T> plainJavaBeanClass) throws Exception {

        // Defaults to the beanutils setter path, the only path that routes dotted column names to
        // nested properties.
        this(rsmd, plainJavaBeanClass, true);

    }

    /**
     * 构造函数
     */
    @SuppressWarnings("unchecked")
	public ResultSetBeanConverter(ResultSetMetaData rsmd, Class<T> plainJavaBeanClass, boolean useBeanUtil)
            throws Exception {
        // With a null argument the converter is left without metadata; see columnCount.
        if (rsmd == null || plainJavaBeanClass == null) {
            return;
        }
        this.useBeanUtil = useBeanUtil;
        columnCount = rsmd.getColumnCount();
        if (useBeanUtil) {
            // Setter mode matches columns against bean properties found through getters and
            // setters, which includes inherited properties, rather than against fields.
            PropertyDescriptor[] descriptors = PropertyUtils.getPropertyDescriptors(plainJavaBeanClass);
            for (PropertyDescriptor d : descriptors) {
                propertyDescriptorMap.put(d.getName(), d);
            }
            //获取结果集字段的元数据信息
            columnTypes = new int[columnCount];
            columnNames = new String[columnCount];
            // JDBC columns are 1-based while the arrays are 0-based, hence i - 1.
            for (int i = 1; i <= columnCount; i++) {
                columnTypes[i - 1] = rsmd.getColumnType(i);
                columnNames[i - 1] = rsmd.getColumnName(i);
            }
            // Setter mode needs none of the field arrays, so they stay null.
            return;
        }
        // 获取JavaBean类声明的字段
        fields = plainJavaBeanClass.getDeclaredFields();
        if (fields == null) {
            fields = new Field[0];
        }
        fieldColIndex = new int[fields.length];
        columnTypes = new int[fields.length];
        fieldTypeClass = new Class[fields.length];
        if (fields.length == 0) {
            return;
        }
        for (int i = 0; i < fields.length; i++) {
            // Needed so that private fields can be written by Field.set and the typed setters.
            fields[i].setAccessible(true);
            fieldColIndex[i] = -1;
            columnTypes[i] = -1;
            fieldTypeClass[i] = fields[i].getType();
            for (int j = 1; j <= columnCount; j++) {
                // Matching ignores case and stops at the first column with that name; columns that
                // match no field are ignored. For example, a column USER_ID fills a field named
                // user_id but not one named userId.
                if (rsmd.getColumnName(j).equalsIgnoreCase(fields[i].getName())) {
                    fieldColIndex[i] = j;
                    columnTypes[i] = rsmd.getColumnType(j);
                    break;
                }
            }
        }
    }

    /**
     * 将ResultSet中的一条记录赋值到javabean中
     *
     * @param rs
     * @param bean
     * @throws Exception
     */
    public void convert(ResultSet rs, T bean) throws Exception {
        // Dispatches on the mode chosen at construction; the caller must already have positioned
        // rs on a row.
        if (useBeanUtil) {
            convertWithBeanUtil(rs, bean);
        } else {
            convertWithoutBeanUtil(rs, bean);
        }
    }

    /**
     * 采用反射方式讲ResultSet中的一条记录赋值到javabean中
     *
     * @param rs
     * @param bean
     * @throws Exception
     */
    private void convertWithoutBeanUtil(ResultSet rs, T bean) throws Exception {
        if (fields == null || fields.length == 0) {
            return;
        }
        if (fields == null || fields.length == 0) {
            return;
        }
        for (int i = 0; i < fieldColIndex.length; i++) {
            if (fieldColIndex[i] <= 0) {
                continue;
            }
            Field field = fields[i];
            Class fieldType = fieldTypeClass[i];
            int index = fieldColIndex[i];
            // Reading the value once as an object detects SQL NULL before any typed getter runs,
            // since those getters would turn NULL into 0 or false.
            if (rs.getObject(index) == null) {
                field.set(bean, null);
                continue;
            }
            // The branch follows the column's SQL type. Only CLOB, BIT, the date types and
            // DECIMAL/NUMERIC also look at the field type. setLong, setInt and the like throw
            // IllegalArgumentException unless the field's type accepts that primitive, for example
            // a BIGINT column mapped to an int field.
            switch (columnTypes[i]) {
            case java.sql.Types.BIGINT:
                field.setLong(bean, rs.getLong(index));
                break;
            case java.sql.Types.BINARY:
            case java.sql.Types.LONGVARBINARY:
                field.set(bean, getBinaryData(rs.getBinaryStream(index)));
                break;
            case java.sql.Types.BLOB:
                field.set(bean, BlobUtil.readBlob(rs.getBlob(index)));
                break;
            case java.sql.Types.CLOB:
                if (fieldType.equals(String.class)) {
                    field.set(bean, ClobUtil.readClob(rs.getClob(index)));
                } else {
                    field.set(bean, ClobUtil.readBytes(rs.getClob(index)));
                }

                break;
            case java.sql.Types.BOOLEAN:
                field.setBoolean(bean, rs.getBoolean(index));
                break;
            case java.sql.Types.CHAR:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.LONGNVARCHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.NVARCHAR:
                // Text is re-encoded from DBManager's database charset to its application charset
                // before it is stored.
                String str = StringUtil.changeEncoding(rs.getString(index), DBManager.getDbCharset(), DBManager
                        .getAppCharset());
                field.set(bean, str);
                break;
            case java.sql.Types.DATE:
            case java.sql.Types.TIME:
            case java.sql.Types.TIMESTAMP:
                // DATE,TIME,TIMESTAMP如果定义成为long类型则需要转化为long类型
                if (fieldType.equals(long.class) || fieldType.equals(Long.class)) {
                    // Stores epoch milliseconds, so a timestamp one second after the epoch becomes
                    // 1000; the timestamp is non-null here because NULL was handled above.
                    field.set(bean, rs.getTimestamp(index).getTime());
                } else {
                    field.set(bean, rs.getTimestamp(index));
                }
                break;
            case java.sql.Types.FLOAT:
                field.setFloat(bean, rs.getFloat(index));
                break;
            case java.sql.Types.TINYINT:
                field.setShort(bean, rs.getShort(index));
                break;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                // The field type picks the getter so that a numeric column fits a narrower Java
                // type; any other field type, such as BigDecimal, receives rs.getObject.
                if (fieldType.equals(int.class)) {
                    field.set(bean, rs.getInt(index));
                } else if (fieldType.equals(Integer.class)) {
                    field.set(bean, new Integer(rs.getInt(index)));
                } else if (fieldType.equals(long.class)) {
                    field.setLong(bean, rs.getLong(index));
                } else if (fieldType.equals(Long.class)) {
                    field.set(bean, new Long(rs.getLong(index)));
                } else if (fieldType.equals(float.class)) {
                    field.set(bean, rs.getFloat(index));
                } else if (fieldType.equals(Float.class)) {
                    field.set(bean, new Float(rs.getFloat(index)));
                } else if (fieldType.equals(short.class)) {
                    field.set(bean, rs.getShort(index));
                } else if (fieldType.equals(Short.class)) {
                    field.set(bean, new Short(rs.getShort(index)));
                } else if (fieldType.equals(byte.class)) {
                    field.set(bean, rs.getByte(index));
                } else if (fieldType.equals(Byte.class)) {
                    field.set(bean, new Byte(rs.getByte(index)));
                } else if (fieldType.equals(double.class)) {
                    field.setDouble(bean, rs.getDouble(index));
                } else if (fieldType.equals(Double.class)) {
                    field.set(bean, new Double(rs.getDouble(index)));
                } else {
                    field.set(bean, rs.getObject(index));
                }
                break;
            case java.sql.Types.DOUBLE:
                field.setDouble(bean, rs.getDouble(index));
                break;
            case java.sql.Types.BIT:
                if (fieldType.equals(boolean.class) || fieldType.equals(Boolean.class)) {
                    field.set(bean, rs.getBoolean(index));
                    break;
                }
                // Any other field takes the bit as a number, as below.
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
                field.setInt(bean, rs.getInt(index));
                break;
            case java.sql.Types.NULL:
            case java.sql.Types.OTHER:
                field.set(bean, rs.getObject(index));
                break;
            case java.sql.Types.REAL:
                field.setFloat(bean, rs.getFloat(index));
                break;
            case java.sql.Types.REF:
            case java.sql.Types.STRUCT:
            default:
                field.set(bean, rs.getObject(index));
                break;
            }
        }
    }

    /**
     * Walks every result column, resolves the bean that owns it (possibly a nested one) and its
     * descriptor, and sets the value through PropertyUtils.setSimpleProperty, which calls the
     * setter with the value as given and no type conversion. A column with no matching property is
     * skipped. Any failure is logged and rethrown as an SQLException naming the bean class and the
     * property.
     */
    private void convertWithBeanUtil(ResultSet rs, Object bean) throws SQLException {
        String colName = null;
        int colType = -1;
        PropertyDescriptor des = null;
        String propertyName = null;
        Class<?> propertyType = null;
        String currentProperty = null;
        String str = null;
        Object target = bean;
        Timestamp tmp = null;
        try {
            for (int i = 1; i <= columnCount; i++) {
                colName = columnNames[i - 1];
                colType = columnTypes[i - 1];

                // Called before the descriptor check so that, for a dotted name, intermediate
                // beans are created and the nested descriptor is stored under the full column
                // name; des for "addr.city" is then the nested "city" descriptor. A dotted name
                // whose first segment is not a readable property makes PropertyUtils throw, which
                // ends the whole row.
                this.getTargetObj(bean, colName, null, targetObj);
                target = targetObj.target;
                des = propertyDescriptorMap.get(colName);
                if (des == null) {
                    continue;
                }
                propertyName = des.getName();
                propertyType = des.getPropertyType();
                currentProperty = propertyName;
                switch (colType) {
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                    str = StringUtil.changeEncoding(rs.getString(i), DBManager.getDbCharset(), DBManager
                            .getAppCharset());
                    // Here a null result leaves the property untouched; the CHAR branch below
                    // writes whatever changeEncoding returns, null included.
                    if (str != null) {
                        PropertyUtils.setSimpleProperty(target, propertyName, str);
                    }
                    break;
                case Types.CHAR:
                    str = StringUtil.changeEncoding(rs.getString(i), DBManager.getDbCharset(), DBManager
                            .getAppCharset());
                    PropertyUtils.setSimpleProperty(target, propertyName, str);
                    break;
                case Types.TIMESTAMP:
                case Types.TIME:
                case Types.DATE:
                    tmp = rs.getTimestamp(i);
                    // A NULL date leaves the property untouched.
                    if (tmp == null) {
                        break;
                    }
                    if (propertyType.equals(long.class) || propertyType.equals(Long.class)) {
                        PropertyUtils.setSimpleProperty(target, propertyName, new Long(tmp.getTime()));
                    } else {
                        PropertyUtils.setSimpleProperty(target, propertyName, tmp);
                    }
                    break;
                case Types.BIT:
                case Types.BIGINT:
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    // The typed getters return 0 for SQL NULL, so in this branch a NULL column
                    // sets 0 even on wrapper properties such as Integer; only the rs.getObject
                    // fallback passes null.
                    if (propertyType.equals(int.class) || propertyType.equals(Integer.class)) {
                        PropertyUtils.setSimpleProperty(target, propertyName, new Integer(rs.getInt(i)));
                    } else if (propertyType.equals(long.class) || propertyType.equals(Long.class)) {
                        PropertyUtils.setSimpleProperty(target, propertyName, new Long(rs.getLong(i)));
                    } else if (propertyType.equals(float.class) || propertyType.equals(Float.class)) {
                        PropertyUtils.setSimpleProperty(target, propertyName, new Float(rs.getFloat(i)));
                    } else if (propertyType.equals(short.class) || propertyType.equals(Short.class)) {
                        PropertyUtils.setSimpleProperty(target, propertyName, new Short(rs.getShort(i)));
                    } else if (propertyType.equals(byte.class) || propertyType.equals(Byte.class)) {
                        PropertyUtils.setSimpleProperty(target, propertyName, new Byte(rs.getByte(i)));
                    } else if (propertyType.equals(double.class) || propertyType.equals(Double.class)) {
                        PropertyUtils.setSimpleProperty(target, propertyName, new Double(rs.getDouble(i)));
                    } else {
                        PropertyUtils.setSimpleProperty(target, propertyName, rs.getObject(i));
                    }
                    break;
                case Types.BINARY:
                case Types.LONGVARBINARY:
                    PropertyUtils.setSimpleProperty(target, propertyName, getBinaryData(rs.getBinaryStream(i)));
                    break;
                // As with the numeric getters, rs.getBoolean yields false for NULL.
                case Types.BOOLEAN:
                    PropertyUtils.setSimpleProperty(target, propertyName, new Boolean(rs.getBoolean(i)));
                    break;
                case Types.BLOB:
                    PropertyUtils.setSimpleProperty(target, propertyName, BlobUtil.readBlob(rs.getBlob(i)));
                    break;
                case Types.CLOB:
                    if (propertyType.equals(String.class)) {
                        PropertyUtils.setSimpleProperty(target, propertyName, ClobUtil.readClob(rs.getClob(i)));
                    } else {
                        PropertyUtils.setSimpleProperty(target, propertyName, ClobUtil.readBytes(rs.getClob(i)));
                    }
                    break;
                case Types.TINYINT:
                    PropertyUtils.setSimpleProperty(target, propertyName, new Short(rs.getShort(i)));
                    break;
                case Types.NULL:
                    // Primitive properties get 0 instead of null.
                    if (propertyType.equals(int.class) || propertyType.equals(long.class)
                            || propertyType.equals(float.class) || propertyType.equals(short.class)
                            || propertyType.equals(byte.class) || propertyType.equals(double.class)) {
                        PropertyUtils.setSimpleProperty(target, propertyName, 0);
                    } else {
                        PropertyUtils.setSimpleProperty(target, propertyName, null);
                    }
                    break;
                case Types.ARRAY:
                case Types.DATALINK:
                case Types.DISTINCT:
                case Types.JAVA_OBJECT:
                case Types.OTHER:
                case Types.REF:
                case Types.STRUCT:
                default:
                    // A SQL NULL leaves the property unset.
                    str = Objects.toString(rs.getObject(i), null);
                    if (str != null) {
                        PropertyUtils.setSimpleProperty(target, propertyName, str);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // The original exception goes to the log; the thrown SQLException carries only its
            // message.
            log.error("设置JavaBean [" + target.getClass().getSimpleName() + "] 的属性 [" + currentProperty + "] 失败", ex);
            throw new SQLException("设置JavaBean [" + target.getClass().getSimpleName() + "] 的属性 [" + currentProperty
                    + "] 失败:" + ex.getMessage());
        }
    }

    /**
     * Recursively splits proName at its first dot. For colName "a.b.c", it reads src.a and, if
     * that is null, creates it with the property type's no-argument constructor and sets it back;
     * it then recurses with "b.c" on that object until a plain name remains. The last object and
     * segment are written to obj, and that segment's descriptor is cached under the full column
     * name. proName is null on the first call, so colName is used.
     */
    private void getTargetObj(Object src, String colName, String proName, TargetObjInfo obj) throws Exception {
        if (StringUtil.isNull(proName)) {
            proName = colName;
        }
        int idx = proName.indexOf(".");
        if (idx != -1) {
            String subPName = proName.substring(0, idx);
            proName = proName.substring(idx + 1);
            Object property = PropertyUtils.getSimpleProperty(src, subPName);
            if (property == null) {
                Class c = PropertyUtils.getPropertyType(src, subPName);
                // newInstance needs an accessible no-argument constructor; an interface or
                // abstract property type throws here.
                property = c.newInstance();
                PropertyUtils.setSimpleProperty(src, subPName, property);
            }
            getTargetObj(property, colName, proName, obj);
        } else {
            PropertyDescriptor desc = propertyDescriptorMap.get(colName);
            if (desc == null) {
                // For a plain column name this looks up proName on src; PropertyUtils returns null
                // when src has no such property, and convertWithBeanUtil then skips the column.
                desc = PropertyUtils.getPropertyDescriptor(src, proName);
                propertyDescriptorMap.put(colName, desc);
            }
            obj.target = src;
            obj.propertyName = proName;
        }
    }

    /**
     * Drains the stream one byte at a time into memory; a null stream, which getBinaryStream
     * returns for SQL NULL, yields null.
     */
    private static byte[] getBinaryData(InputStream in) throws Exception {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int tmp = -1;
        while ((tmp = in.read()) != -1) {
            bos.write(tmp);
        }
        return bos.toByteArray();
    }

}
