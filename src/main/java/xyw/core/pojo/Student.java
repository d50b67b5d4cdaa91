/*
 * Plain bean whose id, sex and address match the student table's columns. The tests compare rows
 * through toString, so changing its output format breaks every expected string they hold.
 */
package xyw.core.pojo;

public class Student {
    //第一个字段为自增主键，save() 时跳过
    private int id;
    private String sex;
    private String address;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        // Strings are quoted and id is not, for example Student{id=1, sex='男', address='a'}.
        return "Student{id=" + id + ", sex='" + sex + "', address='" + address + "'}";
    }
}
