/*
 * Drives the caller app through TestFX against a WaitingStandIn that holds the single device ID.
 * Tests preset the device's now, waiting and kept names, connect through the start screen, press
 * Call, Keep, Delete, #recall or #keepNow, and check both the screen and the Waits and called list
 * that standIn holds. until() polls for up to five seconds and then drains FX events, so
 * assertions read a settled scene. The disconnection tests close standIn or switch the device off
 * and expect the start screen to return.
 */
package net.lanbeno.waiting.caller;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import net.lanbeno.waiting.lib.Waits;
import net.lanbeno.waiting.stubs.WaitingStandIn;

/** The caller app, started as a person starts it, against the stand-in. */
class CallerAppTest {

	private static final String ID = "ABCD1234";

	private final FxRobot robot = new FxRobot();
	private WaitingStandIn standIn;

	/** The program's first start finds a blank caller.txt, as an interrupted save leaves it. */
	@BeforeAll
	static void blankCallerFile() throws Exception {
		File dir = new File("y-waiting-caller");
		dir.mkdirs();
		// This is written once for the whole class, so only the test that happens to start first
		// is sure to meet the blank file.
		Files.writeString(new File(dir, "caller.txt").toPath(), "");
	}

	@BeforeEach
	void start() throws Exception {
		// Each test gets its own WaitingStandIn holding only the device ID.
		standIn = new WaitingStandIn(new File("stubs-data"), List.of(ID));
		FxToolkit.registerPrimaryStage();
		FxToolkit.setupApplication(MainApp.class);
	}

	@AfterEach
	void stop() throws Exception {
		standIn.close();
		// Gives the app a moment to notice the closed connection before its stages are torn down.
		WaitForAsyncUtils.sleep(300, MILLISECONDS);
		FxToolkit.cleanupStages();
	}

	private void until(Callable<Boolean> condition) throws Exception {
		WaitForAsyncUtils.waitFor(5, SECONDS, condition);
		WaitForAsyncUtils.waitForFxEvents();
	}

	private <T extends Node> T node(String query) {
		return robot.lookup(query).query();
	}

	private boolean onStartScreen() {
		// The #start button being present is not enough: the start screen counts as usable only
		// once #root is enabled as well.
		return robot.lookup("#start").tryQuery().isPresent() && !node("#root").isDisabled();
	}

	/** Sets what the device holds before the app connects. */
	private Waits preset(String now, List<String> list, List<String> keep) {
		// Fills the device's Waits in place and has to run before connectMain for the app to start
		// from these names. The same object is returned for later checks.
		Waits waits = standIn.devices.get(ID).waits;
		waits.now = now;
		waits.list.addAll(list);
		waits.keep.addAll(keep);
		return waits;
	}

	private Waits held() {
		return standIn.devices.get(ID).waits;
	}

	private void connect(String id) {
		TextField field = node("#id");
		// Clearing on the FX thread removes any ID already in the field before the new one is
		// typed.
		robot.interact(field::clear);
		robot.clickOn(field).write(id).clickOn("#start");
	}

	private void connectMain() throws Exception {
		connect(ID);
		// The main screen counts as ready only once #titleWait exists and already carries its
		// title text.
		until(() -> robot.lookup("#titleWait").tryQuery().isPresent()
				&& ((TitledPane) node("#titleWait")).getText() != null);
	}

	/** Answers the alert that is open, OK or Cancel, and returns its header and content. */
	private String alert(boolean ok) throws Exception {
		until(() -> robot.lookup(".dialog-pane").tryQuery().isPresent());
		// Only one dialog is expected here, and node() takes the first match.
		DialogPane pane = node(".dialog-pane");
		String text = pane.getHeaderText() + " / " + pane.getContentText();
		// Button type 0 is OK and 1 is Cancel. The click is a real mouse click, so the button has
		// to be visible.
		robot.clickOn((Node) pane.lookupButton(pane.getButtonTypes().get(ok ? 0 : 1)));
		return text;
	}

	private void clickRow(String list, int index, String button) {
		// Empty cells are skipped, so a reused blank cell reporting the same index cannot be
		// picked.
		ListCell<?> cell = robot.from(robot.lookup(list)).lookup(".list-cell").<ListCell<?>>queryAll().stream()
				.filter(c -> c.getIndex() == index && !c.isEmpty()).findFirst().orElseThrow();
		robot.clickOn(robot.from(cell).lookup((Button b) -> button.equals(b.getText())).<Button>query());
	}

	private List<String> items(String list) {
		return List.copyOf(((ListView<String>) node(list)).getItems());
	}

	private String now() {
		return ((Label) node("#now")).getText();
	}

	@Test
	void startScreenFormatsTheIdAndRefusesAnEmptyOne() throws Exception {
		TextField field = node("#id");
		robot.interact(field::clear);
		robot.clickOn(field).write("ab^cd1234");
		// The ^ is dropped and the letters are uppercased, so the field shows ABCD-1234.
		until(() -> field.getText().equals("ABCD-1234"));

		robot.interact(field::clear);
		robot.clickOn("#start");
		assertEquals("Cannot start / Enter the device ID.", alert(true));
		assertTrue(onStartScreen());
	}

	@Test
	void startConnectsSavesTheCallerAndOpensTheMainScreen() throws Exception {
		connectMain();
		// The regular ID without a dash is kept in M.caller.client, and caller.txt stores it as
		// JSON.
		assertEquals(ID, M.caller.client);
		assertTrue(Files.readString(new File(M.DATA_DIR, "caller.txt").toPath()).contains("\"client\":\"ABCD1234\""));
	}

	@Test
	void startShowsTheReasonOfNgAndTheFailureToConnect() throws Exception {
		// An unregistered ID gets its reason from the server, while a closed server gives a
		// different alert.
		connect("ffff0000");
		assertEquals("Disconnected / Device FFFF0000 is not registered.", alert(true));
		until(this::onStartScreen);

		standIn.close();
		connect(ID);
		assertEquals("Cannot connect / The waiting server could not be reached.", alert(true));
		until(this::onStartScreen);
	}

	@Test
	void mainScreenShowsNowTheWaitingAndTheKeptWithCounts() throws Exception {
		preset("Ann", List.of("Bob", "Cy"), List.of("Dee"));
		connectMain();
		assertEquals("Ann", now());
		assertEquals(List.of("Bob", "Cy"), items("#list"));
		assertEquals(List.of("Dee"), items("#keep"));
		// The pane titles carry the list sizes: two waiting and one kept.
		assertEquals("Waiting (2)", ((TitledPane) node("#titleWait")).getText());
		assertEquals("Kept (1)", ((TitledPane) node("#titleKeep")).getText());
	}

	@Test
	void callingAWaitingPersonMakesThemNow() throws Exception {
		preset("", List.of("Bob", "Cy"), List.of());
		connectMain();
		// Call on row 1 makes Cy now, removes Cy from the list on both sides, and records Cy once
		// in called.
		clickRow("#list", 1, "Call");
		until(() -> now().equals("Cy"));
		assertEquals(List.of("Bob"), items("#list"));
		assertEquals(List.of("Bob"), held().list);
		assertEquals(List.of("Cy"), standIn.devices.get(ID).called);
	}

	@Test
	void keepingAWaitingPersonMovesThemToTheKeptList() throws Exception {
		preset("", List.of("Bob", "Cy"), List.of("Dee"));
		connectMain();
		clickRow("#list", 0, "Keep");
		// A kept name is appended after the ones already kept, and keeping calls no one.
		until(() -> items("#keep").equals(List.of("Dee", "Bob")));
		assertEquals(List.of("Cy"), held().list);
		assertEquals(List.of("Dee", "Bob"), held().keep);
		assertTrue(standIn.devices.get(ID).called.isEmpty());
	}

	@Test
	void recallCallsThePersonNowAgain() throws Exception {
		preset("Ann", List.of("Bob"), List.of());
		connectMain();
		robot.clickOn("#recall");
		// Recall calls Ann again without touching now or the waiting list.
		until(() -> standIn.devices.get(ID).called.equals(List.of("Ann")));
		assertEquals("Ann", now());
		assertEquals(List.of("Bob"), items("#list"));
	}

	@Test
	void keepingThePersonNowClearsNow() throws Exception {
		preset("Ann", List.of("Bob"), List.of());
		connectMain();
		robot.clickOn("#keepNow");
		until(() -> items("#keep").equals(List.of("Ann")));
		// Keeping the current person empties now on screen and on the device alike.
		assertEquals("", now());
		assertEquals("", held().now);
		assertEquals(List.of("Ann"), held().keep);
	}

	@Test
	void aKeptPersonIsCalledOrDeleted() throws Exception {
		preset("", List.of(), List.of("Dee", "Eve"));
		connectMain();
		// Calling a kept name moves it to now and records the call.
		clickRow("#keep", 0, "Call");
		until(() -> now().equals("Dee"));
		assertEquals(List.of("Eve"), items("#keep"));
		assertEquals(List.of("Dee"), standIn.devices.get(ID).called);

		// Deleting a kept name leaves now unchanged, with Dee still there.
		clickRow("#keep", 0, "Delete");
		until(() -> items("#keep").isEmpty());
		assertEquals(List.of(), held().keep);
		assertEquals("Dee", held().now);
	}

	@Test
	void theDeviceSwitchingOffLeadsBackToTheStartScreen() throws Exception {
		connectMain();
		standIn.switchDevice(ID, false);
		// Switching the device off gives an alert to answer before the start screen returns.
		assertEquals("Disconnected / The device was switched off.", alert(true));
		until(this::onStartScreen);
	}

	@Test
	void theConnectionClosingLeadsBackToTheStartScreenWithTheSavedId() throws Exception {
		connectMain();
		standIn.close();
		// A closed connection leads back with no alert, and the ID field shows the saved ID in
		// grouped form.
		until(this::onStartScreen);
		assertEquals("ABCD-1234", ((TextField) node("#id")).getText());
	}
}
