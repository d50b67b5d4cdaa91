/*
 * Hand-run check of the DAO: main fills a Student's sex, id and address and prints the list that
 * select returns for the mapping's "all" query, so the if tests see those three fields as
 * non-null. The other static methods are not called from main.
 */
package xyw.core.test;

import java.io.FileWriter;

import xyw.core.dao.BaseDao;
import xyw.core.dao.impl.BaseDaoImpl;
import xyw.core.pojo.Student;

public class Test {
    public static void main(String[] args) throws Exception {
        BaseDao dao = new BaseDaoImpl();
        Student student = new Student();
        student.setSex("男");
        student.setId(0);
        student.setAddress("hello world");
        System.out.println(dao.select("all",student));
    }
    public static void test(){
        FileWriter fileWriter = null;
        try{
            fileWriter = new FileWriter("G:\\lessons\\code\\java_web\\myframe\\src\\main\\java\\xyw\\core\\pojo\\mapping\\StudentMapping.xml");
            // Opening the FileWriter truncates the file, so each run leaves it holding only this
            // word.
            fileWriter.write("hello");
            fileWriter.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    public static void swap(Object a,Object b){
        Object temp;
        temp = a;
        a = b;
        b = temp;
        System.out.println(a+" "+b);
    }
}
