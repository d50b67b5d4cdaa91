/*
 * Persistence contract: save or list a class's rows, and insert, select, update or delete by a
 * statement id.
 */
package xyw.core.dao;

import java.util.List;

public interface BaseDao {
    boolean save(Object o);

    List<Object> selectAll(Class c);

    boolean insert(String id, Object o);

    List<Object> select(String id, Object o);

    boolean update(String id, Object o);

    boolean delete(String id, Object o);
}
