/*
 * Maps Java objects to database rows through an XML mapping document that DBHelper returns for the
 * object's class. save and selectAll build their SQL from the table and property/column entries
 * and fill it by reflection. insert, update, delete and select instead run SQL stored under an id
 * in the mapping, turning each #{name} into a ? bound in order from the object's getter for that
 * name. select also appends the body of each if child whose test, evaluated by the JavaScript
 * engine, is true. Each method gets its own connection from DBHelper and releases it in finally.
 */
package xyw.core.dao.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

import xyw.core.dao.BaseDao;
import xyw.core.db.DBHelper;

public class BaseDaoImpl implements BaseDao{
    /*
    *
    * 插入操作
    * @param o 一个对象，往数据库中添加一条该对象的数据映射
    * */
    @Override
    public boolean save(Object o) {
        // Each method opens its own connection just before the try and closes it in finally; the
        // mapping lookup comes first, so a class with no mapping throws to the caller instead of
        // returning false.
        //拼接sql
        StringBuffer sb = new StringBuffer(" insert into ");
        List<String> columnNames = new ArrayList<String>();
        //获取映射文件中的表名
        Class objClass = o.getClass();
        Document doc = DBHelper.getDoc(objClass);
        // The XPath matches the root class element whose name attribute is the fully qualified
        // class name; its table attribute names the table, and with no match table is null and the
        // next line throws.
        Element table = (Element) doc.selectSingleNode("/class[@name='"+objClass.getName()+"']");
        sb.append(table.attributeValue("table")+"(");
        Connection conn = DBHelper.getConnection();
        try{
            Field[] fields = objClass.getDeclaredFields();
            //拼接字段名
            for(int i=1;i<fields.length;i++){
                // A field with no property entry gives a null element, and the
                // NullPointerException is caught below, so save returns false.
                Element element = (Element)doc.selectSingleNode("/class/property[@name='"+fields[i].getName()+"']");
                columnNames.add(element.attributeValue("column"));
                // The list starts at field 1, so column i-1 belongs to field i; with fields
                // [id,name,sex] the column list is "name,sex".
                sb.append(columnNames.get(i-1));
                if(i!=fields.length-1){
                    sb.append(",");
                }
            }
            sb.append(") values(");
            //拼接占位符
            for(int i=1;i<fields.length;i++){
                sb.append("?");
                if(i!=fields.length-1){
                    sb.append(",");
                }
            }
            sb.append(")");
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            //设置占位符对应的参数值
            for(int i=1;i<fields.length;i++){
                // The getter name comes from the field, so a column may differ from its property
                // name. For example, field "name" finds getName().
                Method method = objClass.getDeclaredMethod(getMethodNameOfGetByFieldName(fields[i].getName()));
                // JDBC parameters are 1-based, which matches i here. The value for placeholder i
                // is read from field i.
                ps.setObject(i, method.invoke(o));
            }
            int result = ps.executeUpdate();
            // True when at least one row was inserted.
            return result>0;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }finally {
            DBHelper.disConnect(conn);
        }
    }

    /*
    * 实现查询全表的操作
    * @param c 对应数据表对应的类
    * */
    @Override
    public List<Object> selectAll(Class c) {
        List<Object> list = new ArrayList<Object>();
        StringBuffer sb = new StringBuffer("select * from ");
        List<String> fieldNames = new ArrayList<String>();
        Document doc = DBHelper.getDoc(c);
        Element table = (Element) doc.selectSingleNode("/class[@name='"+c.getName()+"']");
        sb.append(table.attributeValue("table"));
        Connection conn = DBHelper.getConnection();
        try{
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            ResultSet rs = ps.executeQuery();
            // Field names are gathered once and reused for every row.
            Field[] fields = c.getDeclaredFields();
            for(Field field : fields){
                fieldNames.add(field.getName());
            }
            while(rs.next()){
                // Every declared field needs a property mapping and a setter that takes exactly
                // the field's type. The first one missing ends the read with an exception.
                Object o = c.newInstance();
                for(int i=0;i<fields.length;i++) {
                    // Each field must have a property entry; its column attribute picks the result
                    // column, so a column may be named differently from the field.
                    Element element = (Element) doc.selectSingleNode("/class/property[@name='" + fieldNames.get(i) + "']");
                    String columnName = element.attributeValue("column");
                    Method method = c.getDeclaredMethod("set" + fieldNames.get(i).substring(0,1).toUpperCase() + fieldNames.get(i).substring(1), fields[i].getType());
                    // Reflection unboxes the column value for a primitive setter parameter, so a
                    // SQL NULL there fails with IllegalArgumentException, which becomes a
                    // RuntimeException.
                    method.invoke(o,rs.getObject(columnName));
                }
                list.add(o);
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }finally {
            DBHelper.disConnect(conn);
        }
        return list;
    }

    @Override
    public boolean insert(String id, Object o) {
        Class objClass = o.getClass();
        Document doc = DBHelper.getDoc(objClass);
        // Picks the insert element whose id attribute matches; its trimmed text is the SQL
        // template.
        String sql = doc.selectSingleNode("/class/insert[@id='"+id+"']").getText().trim();
        String re = "#\\{(\\w+)\\}";
        Pattern pattern = Pattern.compile(re);
        Matcher matcher = pattern.matcher(sql);
        List<String> fieldNames = new ArrayList<String>();
        // Names are kept in order of appearance, duplicates included, so "values(#{id},#{name})"
        // yields [id,name] and the statement "values(?,?)".
        while(matcher.find()){
            fieldNames.add(matcher.group(1));
        }
        // The same regex is replaced, so the number of ? always matches the size of fieldNames.
        sql = sql.replaceAll(re,"?");
        Connection conn = DBHelper.getConnection();
        try{
            PreparedStatement ps = conn.prepareStatement(sql);
            for (int i=0;i<fieldNames.size();i++){
                Method method = objClass.getDeclaredMethod(getMethodNameOfGetByFieldName(fieldNames.get(i)));
                // JDBC parameters are 1-based, hence i+1.
                ps.setObject(i+1,method.invoke(o));
            }
            int result = ps.executeUpdate();
            return result>0;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            DBHelper.disConnect(conn);
        }
    }

    @Override
    public List<Object> select(String id, Object o) {
        // getEngineByName returns null when no engine registers the name "js"; eval is then only
        // reached if an if test passes its null check.
        ScriptEngine  scriptEngine = new ScriptEngineManager().getEngineByName("js");
        List<Object> result = new ArrayList<Object>();
        Class objClass = o.getClass();
        Document doc = DBHelper.getDoc(objClass);
        Node sqlStatement = doc.selectSingleNode("/class/select[@id='"+id+"']");
        // dom4j getText returns only this element's own text, not that of child elements, so the
        // base SQL excludes every if body; those are added only when their test passes.
        String sql = sqlStatement.getText().trim();
        List<Node> ifnodes = sqlStatement.selectNodes("./if");
        //获取对象各字段的值
        Field[] fields = o.getClass().getDeclaredFields();
        // These raw field values, read directly rather than through getters, serve only the if
        // tests.
        Map<String, Object> fieldValues = new HashMap<String, Object>();
        for(int i=0;i<fields.length;i++){
            try {
                // Needed to read private fields; a field that still cannot be read is just left
                // out of the map.
                fields[i].setAccessible(true);
                fieldValues.put(fields[i].getName(),fields[i].get(o));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        //判断if语句
        if(ifnodes!=null){
            for (Node ifnode : ifnodes){
                boolean canread = true;
                Element ifelement = (Element)ifnode;
                String expression = ifelement.attributeValue("test");
                Pattern ifpattern = Pattern.compile("#\\{(\\w+)\\}");
                Matcher ifmatcher = ifpattern.matcher(expression);
                List<String> ifparas = new ArrayList<String>();
                while(ifmatcher.find()){
                    ifparas.add(ifmatcher.group(1));
                }
                //将判断语句中的#{}替换为脚本变量，字段值通过绑定传入
                Bindings bindings = new SimpleBindings();
                for (int i=0;i<ifparas.size();i++){
                    System.out.println(ifparas.get(i));
                    // A referenced field that is null, or absent from the map, drops the whole
                    // clause without evaluating it: with sex null, a test on #{sex} adds nothing.
                    if(fieldValues.get(ifparas.get(i))==null){
                        canread = false;
                        break;
                    }
                    bindings.put(ifparas.get(i),fieldValues.get(ifparas.get(i)));
                    // The binding has the field's name, so "#{sex}=='男'" becomes "sex=='男'" and
                    // the script reads the bound value.
                    expression = expression.replace("#{"+ifparas.get(i)+"}",ifparas.get(i));
                }
                if(canread) {
                    //利用js引擎，进行条件表达式的计算
                    Object evalResult = null;
                    try {
                        // A script error is thrown to the caller rather than dropping the clause.
                        evalResult = scriptEngine.eval(expression, bindings);
                    } catch (ScriptException e) {
                        throw new RuntimeException(e);
                    }
                    //如果该条件表达式的结果为true，那么就将该if语句中包含的语句拼接到sql后面
                    if (evalResult != null && (evalResult.getClass() == boolean.class || evalResult.getClass() == Boolean.class)) {
                        boolean flag = (boolean) evalResult;
                        if (flag) {
                            // Clauses are appended in document order, each padded with spaces so
                            // it does not merge with the previous text.
                            sql = sql + " " + ifnode.getText().trim() + " ";
                        }
                    }
                }
            }
        }
        System.out.println(sql);

        //收集#{}中的参数名，并替换为占位符?
        String re = "#\\{(\\w+)\\}";
        Pattern pattern  = Pattern.compile(re);
        Matcher matcher =  pattern.matcher(sql);
        List<String> parameterNames = new ArrayList<String>();
        while(matcher.find()){
            parameterNames.add(matcher.group(1));
        }
        sql = sql.replaceAll(re,"?");
        Connection conn = DBHelper.getConnection();
        try{
            PreparedStatement ps = conn.prepareStatement(sql);
            //ps替换动态字段
            for (int i=0;i<parameterNames.size();i++){
                Method method = objClass.getDeclaredMethod(getMethodNameOfGetByFieldName(parameterNames.get(i)));
                // Parameter values come from getters here, unlike the field reads used for the
                // tests.
                ps.setObject(i+1,method.invoke(o));
            }
            ResultSet rs = ps.executeQuery();
            // The select's returnType attribute holds the class name to instantiate for each row.
            Class resultClass = Class.forName(doc.selectSingleNode("/class/select[@id='"+id+"']/@returnType").getStringValue());
            Field[] resultFields = resultClass.getDeclaredFields();
            while(rs.next()){
                //用反射获取对应实体类的对象
                Object resultObject = resultClass.newInstance();
                //用反射注入相应属性的值
                for (int i=0;i<resultFields.length;i++){
                    Method method = resultClass.getDeclaredMethod(getMethodNameOfSetByFieldName(resultFields[i].getName()),resultFields[i].getType());
                    // Unlike selectAll, no mapping is consulted: each result field reads the
                    // column with exactly the field's name, through a setter taking the field's
                    // type.
                    method.invoke(resultObject,rs.getObject(resultFields[i].getName()));
                }
                result.add(resultObject);
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }finally {
            DBHelper.disConnect(conn);
        }
        return result;
    }

    @Override
    public boolean update(String id, Object o) {
        Class objClass = o.getClass();
        Document doc = DBHelper.getDoc(objClass);
        // Same flow as insert, using the update element with this id.
        String sql = doc.selectSingleNode("/class/update[@id='"+id+"']").getText().trim();
        String re = "#\\{(\\w+)\\}";
        Pattern pattern = Pattern.compile(re);
        Matcher matcher = pattern.matcher(sql);
        List<String> fieldNames = new ArrayList<String>();
        while(matcher.find()){
            fieldNames.add(matcher.group(1));
        }
        sql = sql.replaceAll(re,"?");
        System.out.println(sql);
        Connection conn = DBHelper.getConnection();
        try{
            PreparedStatement ps = conn.prepareStatement(sql);
            for (int i=0;i<fieldNames.size();i++){
                Method method = objClass.getDeclaredMethod(getMethodNameOfGetByFieldName(fieldNames.get(i)));
                ps.setObject(i+1,method.invoke(o));
            }
            // False when no row matched, and also when any step throws.
            int result = ps.executeUpdate();
            return result>0;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            DBHelper.disConnect(conn);
        }
    }

    @Override
    public boolean delete(String id, Object o) {
        Class objClass = o.getClass();
        Document doc = DBHelper.getDoc(objClass);
        // Same flow as insert, using the delete element with this id.
        String sql = doc.selectSingleNode("/class/delete[@id='"+id+"']").getText().trim();
        String re = "#\\{(\\w+)\\}";
        Pattern pattern = Pattern.compile(re);
        Matcher matcher = pattern.matcher(sql);
        List<String> fieldNames = new ArrayList<String>();
        while(matcher.find()){
            fieldNames.add(matcher.group(1));
        }
        sql = sql.replaceAll(re,"?");
        System.out.println(sql);
        Connection conn = DBHelper.getConnection();
        try{
            PreparedStatement ps = conn.prepareStatement(sql);
            for (int i=0;i<fieldNames.size();i++){
                Method method = objClass.getDeclaredMethod(getMethodNameOfGetByFieldName(fieldNames.get(i)));
                ps.setObject(i+1,method.invoke(o));
            }
            int result = ps.executeUpdate();
            return result>0;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            DBHelper.disConnect(conn);
        }
    }


    /*
    *@param fieldName 字段名,符合驼峰标准
    * */
    private String getMethodNameOfGetByFieldName(String fieldName){
        // Uppercases only the first character: "age" gives "getAge". An empty name throws
        // StringIndexOutOfBoundsException from substring.
        return "get"+fieldName.substring(0, 1).toUpperCase()+fieldName.substring(1);
    }

    /*
    *@param fieldName 字段名,符合驼峰标准
    * */
    private String getMethodNameOfSetByFieldName(String fieldName){
        // Mirrors the getter rule: "age" gives "setAge".
        return "set"+fieldName.substring(0, 1).toUpperCase()+fieldName.substring(1);
    }
}
