/*
 * Stubs demo.flows:b through the stub services and checks how demo.flows:a and b answer. It covers
 * pipeline, service, exception and dynamic stubs, the session, user and server scopes, and stubs
 * lost when a session ends or expires. Each IsClient keeps its own session cookie, so two clients
 * of the same user stand for two sessions. After each test all stubs are removed and stubbing is
 * switched on again.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Stub services: flow A invokes flow B, whose real result is "lower" without a mode. */
class StubTest
{
	/**
	 * alice makes most calls; tests that need a second session or another user create their own
	 * clients.
	 */
	private final IsClient alice = new IsClient("alice");

	StubTest() throws Exception
	{
	}

	/**
	 * Stubs demo.flows:b in the given scope; stub is inserted as raw JSON, so it must be the text
	 * of a JSON object.
	 */
	private IDataMap stub(IsClient client, String scope, String stub) throws Exception
	{
		return client.call("service.test.agent.stub:on", "{\"service\":\"demo.flows:b\",\"scope\":\"" + scope + "\",\"stub\":" + stub + "}");
	}

	/**
	 * Runs a with name IS and no mode, so b, when not stubbed, gives "lower".
	 */
	private static String resultOf(IsClient client) throws Exception
	{
		return client.call("demo.flows:a", "{\"name\":\"IS\"}").getAsString("result");
	}

	@AfterEach
	void removeStubs() throws Exception
	{
		alice.call("service.test.agent.stub:removeAll", null);
		alice.call("service.test.agent.stub:enable", null);
	}

	@Test
	void aPipelineStubAnswersForTheServiceUntilStubbingIsDisabled() throws Exception
	{
		stub(alice, "server", "{\"type\":\"pipeline\",\"data\":{\"result\":\"stubbed\"}}");
		assertEquals("stubbed", resultOf(alice));
		// Disabling stubbing makes b run for real even though the stub stays registered;
		// removeStubs switches stubbing back on.
		alice.call("service.test.agent.stub:disable", null);
		assertEquals("lower", resultOf(alice));
	}

	@Test
	void serviceAndExceptionStubs() throws Exception
	{
		// With a service stub, a call to b answers with the output of running a instead: a's
		// message together with the result lower.
		stub(alice, "server", "{\"type\":\"service\",\"service\":\"demo.flows:a\"}");
		IDataMap out = alice.call("demo.flows:b", "{}");
		assertEquals("hello", out.getAsString("message"));
		assertEquals("lower", out.getAsString("result"));

		// The exception stub's message becomes a's $error, and the call fails with status 500.
		stub(alice, "server", "{\"type\":\"exception\",\"exception\":{\"class-name\":\"java.lang.IllegalStateException\",\"message\":\"boom\"}}");
		assertEquals("boom", alice.call("demo.flows:a", "{}").getAsString("$error"));
		assertEquals(500, alice.status);
	}

	@Test
	void aDynamicStubAnswersWithTheFirstEntryWhoseInputMatches() throws Exception
	{
		stub(alice, "server", "{\"type\":\"dynamic\",\"data\":{\"$dynamic-stub-data\":{"
			+ "\"one\":{\"input\":{\"mode\":\"x\"},\"output\":{\"result\":\"from one\"}},"
			+ "\"two\":{\"input\":{\"mode\":\"/^y.*/\"},\"error\":{\"message\":\"from two\"}},"
			+ "\"three\":{\"input\":{\"mode\":\"y\"},\"output\":{\"result\":\"from three\"}}}}}");
		assertEquals("from one", alice.call("demo.flows:b", "{\"mode\":\"x\"}").getAsString("result"));
		assertEquals("from two", alice.call("demo.flows:b", "{\"mode\":\"y\"}").getAsString("$error"));
		assertTrue(alice.call("demo.flows:b", "{\"mode\":\"z\"}").getAsString("$error").startsWith("No dynamic stub entry matches"));
	}

	@Test
	void sessionUserAndServerScopes() throws Exception
	{
		// A second client for alice has its own cookie and so its own session; bob is a different
		// user.
		IsClient aliceElsewhere = new IsClient("alice");
		IsClient bob = new IsClient("bob");
		stub(alice, "session", "{\"type\":\"pipeline\",\"data\":{\"result\":\"session\"}}");
		assertEquals("session", resultOf(alice));
		// A session stub applies only to the session that set it.
		assertEquals("lower", resultOf(aliceElsewhere));

		stub(alice, "user", "{\"type\":\"pipeline\",\"data\":{\"result\":\"user\"}}");
		// A user stub applies to every session of alice but not to bob.
		assertEquals("user", resultOf(aliceElsewhere));
		assertEquals("lower", resultOf(bob));

		stub(bob, "server", "{\"type\":\"pipeline\",\"data\":{\"result\":\"server\"}}");
		assertEquals("server", resultOf(bob));
		// Each caller gets the narrowest stub that covers it: bob gets the server stub, while
		// alice's own session still gets its session stub.
		assertEquals("session", resultOf(alice));
	}

	@Test
	void anEndedOrExpiredSessionLosesItsStubs() throws Exception
	{
		IsClient ending = new IsClient("alice");
		stub(ending, "session", "{\"type\":\"pipeline\",\"data\":{\"result\":\"session\"}}");
		stub(alice, "session", "{\"type\":\"pipeline\",\"data\":{\"result\":\"session\"}}");
		// Two sessions of alice each hold one session stub, and list shows both of them.
		assertEquals(2, alice.call("service.test.agent.stub:list", null).getAsIDataArray("session").length);

		// Disconnecting ends that session, and its stub is dropped at once.
		ending.call("wm.server:disconnect", null);
		assertEquals(1, alice.call("service.test.agent.stub:list", null).getAsIDataArray("session").length);

		Thread.sleep(5000); // the test server's sessions expire after 3 idle seconds
		// The list is read through a new client as bob after the idle time has passed, and by then
		// no session stub is left.
		IDataMap list = new IsClient("bob").call("service.test.agent.stub:list", null);
		assertEquals(0, ((Object[]) list.get("session")).length);
	}

	@Test
	void stubOnRefusesAMissingServiceAndAnUnknownScope() throws Exception
	{
		// A call without a service is refused; for an unknown scope the error names the value and
		// no stub id is returned.
		assertEquals("No service given to stub", alice.call("service.test.agent.stub:on", "{\"stub\":{\"type\":\"pipeline\",\"data\":{}}}").getAsString("$error"));
		IDataMap out = stub(alice, "galaxy", "{\"type\":\"pipeline\",\"data\":{}}");
		assertTrue(out.getAsString("$error").contains("galaxy"));
		assertNull(out.getAsString("id"));
	}
}
