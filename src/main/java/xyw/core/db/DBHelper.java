/*
 * Supplies JDBC connections and per-class XML mapping documents. The url, user and password
 * settings are read once from db.properties on the classpath when the class loads, so a missing
 * file makes class initialization fail. getConnection opens a new connection on each call, and
 * callers must release it through disConnect. getDoc parses the mapping file that sits next to a
 * class.
 */
package xyw.core.db;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class DBHelper {
    private static final Properties config = new Properties();

    static {
        //读取类路径下的数据库配置
        try {
            config.load(DBHelper.class.getResourceAsStream("/db.properties"));
        } catch (Exception e) {
            throw new RuntimeException("db.properties not found on the classpath", e);
        }
    }

    public static Connection getConnection() {
        try {
            return DriverManager.getConnection(config.getProperty("url"), config.getProperty("user"), config.getProperty("password"));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /*
    * 读取类对应的映射文件：与类同包的 mapping/类名Mapping.xml
    * */
    public static Document getDoc(Class c) {
        // The path is relative to the class's package, so xyw.core.pojo.Student resolves to
        // xyw/core/pojo/mapping/StudentMapping.xml.
        URL url = c.getResource("mapping/" + c.getSimpleName() + "Mapping.xml");
        if (url == null) {
            throw new RuntimeException("no mapping for " + c.getName());
        }
        try {
            return new SAXReader().read(url);
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    public static void disConnect(Connection conn) {
        try {
            conn.close();
        } catch (SQLException e) {
            // A failed close is only printed, so callers never see it.
            e.printStackTrace();
        }
    }
}
