/*
 * Runs the DAO against the example user statements, with one Spring context loaded from
 * applicationContext.xml for the whole class and closed after it. Each test inserts its own rows
 * through add and checks them through named queries such as getUser, countUsers and listUsers.
 * Rows are never removed, so the tests compare against starting values rather than fixed counts.
 */
package com.telmerex.wimpframework.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telmerex.wimpframework.dao.BaseBeanSupportDao;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class UserDaoTest {
	private static ClassPathXmlApplicationContext context;
	private static BaseBeanSupportDao dao;

	@BeforeClass
	public static void start() {
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		dao = context.getBean(BaseBeanSupportDao.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	/** 增加一个用户,返回它的ID */
	private static Integer add(String name) {
		User user = new User();
		user.setName(name);
		user.setTelNum("138");
		user.setCreateTime(new Date());
		dao.add(user);
		// The new ID comes from the last row of listUsers, which relies on that query returning
		// rows in insertion order with no other insert in between.
		List<User> users = dao.queryForList("listUsers");
		return users.get(users.size() - 1).getId();
	}

	private static int count() {
		return dao.queryForObject("countUsers", Integer.class);
	}

	@Test
	public void addRaisesCount() {
		// Rows from earlier tests remain, so the count is compared before and after.
		int before = count();
		Integer id = add("Alice");
		assertEquals(before + 1, count());
		assertEquals("Alice", dao.queryForMap("getUser", id).get("NAME"));
	}

	@Test
	public void updateChangesRow() {
		User user = new User();
		user.setId(add("Bob"));
		user.setName("Carol");
		user.setTelNum("139");
		dao.update(user);
		Map<String, Object> row = dao.queryForMap("getUser", user.getId());
		assertEquals("Carol", row.get("NAME"));
		assertEquals("139", row.get("TEL_NUM"));
	}

	@Test
	public void deleteById() {
		Integer id = add("Dave");
		dao.delete(id, "user");
		// queryForMap is expected to answer null, not throw, when no row matches.
		assertNull(dao.queryForMap("getUser", id));
	}

	@Test
	public void listSkipsAndLimitsRows() {
		add("Eve");
		add("Frank");
		add("Grace");
		List<User> all = dao.queryForList("listUsers");
		// startRow 1 with 2 rows and no filter must give the second and third rows of the full
		// list, which has at least three rows after the adds.
		List<User> page = dao.queryForList("listUsers", null, 1, 2);
		assertEquals(2, page.size());
		assertEquals(all.get(1).getId(), page.get(0).getId());
		assertEquals(all.get(2).getName(), page.get(1).getName());
	}

	@Test
	public void mapOfRow() {
		Integer id = add("Heidi");
		Map<String, Object> row = dao.queryForMap("getUser", id);
		assertEquals(id, row.get("ID"));
		assertEquals("138", row.get("TEL_NUM"));
		// CREATE_TIME comes back as a 16-character text, as long as a value in the yyyy-MM-dd
		// HH:mm form.
		assertEquals(16, row.get("CREATE_TIME").toString().length());
	}
}
