/*
 * Drives the user app through TestFX as a person would. Each test starts a WaitingStandIn holding
 * devices A and B, launches MainApp, types IDs on the start screen and answers the alerts. It then
 * checks both the widgets and what standIn holds. All helpers share one FxRobot, and until() polls
 * a condition and then drains the FX event queue, so the assertions that follow read a settled
 * scene. Private members of the app are reached by reflection through call() and field(), and work
 * that must run on the FX thread goes through Platform.runLater or robot.interact.
 */
package net.lanbeno.waiting.user;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import net.lanbeno.waiting.lib.Client;
import net.lanbeno.waiting.lib.PlayItem;
import net.lanbeno.waiting.lib.Util;
import net.lanbeno.waiting.lib.Waits;
import net.lanbeno.waiting.stubs.WaitingStandIn;
import net.lanbeno.waiting.user.util.Lang;
import net.lanbeno.waiting.user.view.ImageController;

/** The user app, started as a person starts it, against the stand-in. */
class UserAppTest {

  /**
   * Two device IDs in the form Util.regularId yields: uppercase hex with no dash. The start screen
   * shows them grouped as ABCD-1234 and ABCD-5678.
   */
  private static final String A = "ABCD1234", B = "ABCD5678";
  /**
   * One hour in milliseconds. Licence and first-use times are built as System.currentTimeMillis
   * plus or minus multiples of it.
   */
  private static final long HOUR = 3600000L;

  private final FxRobot robot = new FxRobot();
  private WaitingStandIn standIn;
  /**
   * Folder that mp4() and png() write the generated media into; start() creates it before any test
   * writes there.
   */
  private final File media = new File("media");

  /** The program's first start finds a blank user.txt, as an interrupted save leaves it. */
  @BeforeAll
  static void blankUserFile() throws Exception {
    File dir = new File("y-waiting-user");
    dir.mkdirs();
    // This is written once for the whole class, so only the test that happens to start first is
    // sure to meet the blank file.
    Files.writeString(new File(dir, "user.txt").toPath(), "");
  }

  @BeforeEach
  void start() throws Exception {
    // Each test gets its own WaitingStandIn, with its data under stubs-data. A test may close it
    // early to make connecting fail, and stop() closes it again.
    standIn = new WaitingStandIn(new File("stubs-data"), List.of(A, B));
    FxToolkit.registerPrimaryStage();
    // registerPrimaryStage has to come first, because setupApplication launches MainApp on that
    // registered stage.
    FxToolkit.setupApplication(MainApp.class);
    // what a fresh start of the program holds
    M.clients.clear();
    M.waits.clear();
    media.mkdirs();
  }

  @AfterEach
  void stop() throws Exception {
    standIn.close();
    // Gives the app a moment to notice the closed connection before its stages are torn down.
    WaitForAsyncUtils.sleep(300, MILLISECONDS);
    FxToolkit.cleanupStages();
    // deviceStage stays set when a test ends with the device window open. Resetting it stops
    // openDevice's wait for a non-null stage from passing at once in the next test.
    M.app.deviceStage = null;
  }

  private void until(Callable<Boolean> condition) throws Exception {
    // waitFor throws a TimeoutException if the condition is still false after five seconds.
    // waitForFxEvents then lets queued UI updates land before the caller reads the scene.
    WaitForAsyncUtils.waitFor(5, SECONDS, condition);
    WaitForAsyncUtils.waitForFxEvents();
  }

  private <T extends Node> T node(String query) {
    // Searches the scene graphs of all open windows, so ids that also exist in the device window
    // need in() instead.
    return robot.lookup(query).query();
  }

  private <T extends Node> T in(Stage stage, String query) {
    // Limits the lookup to one stage. This matters for ids such as #name, which exist in both the
    // main window and the device window.
    return robot.from(stage.getScene().getRoot()).lookup(query).query();
  }

  private Button button(Stage stage, String text) {
    // Matches a button by its label, and only within the given stage.
    return robot.from(stage.getScene().getRoot()).lookup((Button b) -> text.equals(b.getText())).query();
  }

  private boolean onStartScreen() {
    // The #start button being present is not enough: the start screen counts as usable only once
    // #root is enabled as well.
    return robot.lookup("#start").tryQuery().isPresent() && !node("#root").isDisabled();
  }

  private static Object call(Object target, String name, Object... args) throws Exception {
    // Takes the first declared method of the runtime class with that name and ignores parameter
    // types, so an overloaded name may pick the wrong one. Inherited methods are not searched.
    // setAccessible allows private methods, and any exception the method throws arrives wrapped in
    // InvocationTargetException.
    for (Method m : target.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Object field(Object target, String name) throws Exception {
    // Only fields declared on the runtime class itself are found; inherited ones raise
    // NoSuchFieldException.
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target);
  }

  private void clearIds() {
    // Clears all five fields, #id0 to #id4, on the FX thread, including the hidden ones, so that
    // earlier text cannot join the next connect.
    for (int i = 0; i < 5; i++) robot.interact(((TextField) node("#id" + i))::clear);
  }

  private void connect(String... ids) {
    clearIds();
    for (int i = 0; i < ids.length; i++) {
      TextField field = node("#id" + i);
      // Fields past the first start out hidden, and each click on #plus reveals the next one.
      if (!field.isVisible()) robot.clickOn("#plus");
      robot.clickOn(field).write(ids[i]);
    }
    robot.clickOn("#start");
  }

  /** Connects and answers the licence alert of each device. */
  private List<String> connectMain(String... ids) throws Exception {
    connect(ids);
    List<String> alerts = new ArrayList<>();
    // One alert is expected per ID and is answered with OK in the order the alerts appear. Only
    // after that do both maps reach one entry per ID.
    for (String id : ids) alerts.add(alert(true));
    until(() -> M.clients.size() == ids.length && M.waits.size() == ids.length);
    return alerts;
  }

  /** The test's own call: the device the app received is licensed for ten days. */
  private void license(String id) {
    // 240 * HOUR is ten days ahead, beyond the 72-hour warning range that
    // licenceCheckAlertsOnTrialExpiryAndItsApproach probes. The next licence check therefore
    // passes without an alert.
    M.clients.get(id).license = System.currentTimeMillis() + 240 * HOUR;
  }

  /** Answers the topmost alert, OK or Cancel, and returns its header and content. */
  private String alert(boolean ok) throws Exception {
    until(() -> robot.lookup(".dialog-pane").tryQuery().isPresent());
    // Several dialogs can be open at once, and the last one found is treated as the topmost.
    List<DialogPane> panes = new ArrayList<>(robot.lookup(".dialog-pane").<DialogPane>queryAll());
    DialogPane pane = panes.get(panes.size() - 1);
    String text = pane.getHeaderText() + " / " + pane.getContentText();
    // Button type 0 is taken as OK and 1 as Cancel, so an alert with a single button can only be
    // answered with ok = true. fire() presses the button without a mouse click, so a window lying
    // above the dialog does not matter.
    robot.interact(() -> ((Button) pane.lookupButton(pane.getButtonTypes().get(ok ? 0 : 1))).fire());
    return text;
  }

  private List<String> list() {
    // Returns a copy, so later updates from the app cannot change a list that has already been
    // compared.
    return List.copyOf(((ListView<String>) node("#list")).getItems());
  }

  /**
   * Writes a minimal MP4 that holds only a movie box with its header. Timescale 1000 makes the
   * duration count milliseconds, so mp4("clip.mp4", 12500) shows up as 00:12.50.
   */
  private File mp4(String name, long millis) throws Exception {
    MovieHeaderBox header = new MovieHeaderBox();
    // Fixed zero times keep the bytes the same on every run, and with them the file length that
    // the free-space checks subtract.
    header.setCreationTime(new java.util.Date(0));
    header.setModificationTime(new java.util.Date(0));
    header.setTimescale(1000);
    header.setDuration(millis);
    MovieBox movie = new MovieBox();
    movie.addBox(header);
    File file = new File(media, name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      movie.getBox(out.getChannel());
    }
    return file;
  }

  private File png(String name) throws Exception {
    File file = new File(media, name);
    // An 8x8 RGB image whose pixels are all zero. The display time is not in the file, so add()
    // has to answer the image dialog for it.
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
    return file;
  }

  /** Opens the device window of the expanded device, past the licence check. */
  private Stage openDevice(String id) throws Exception {
    // The licence is set first; otherwise the Device button raises the expiry alert, as
    // anUnlicensedDeviceIsRefusedNewNamesAndEditing shows.
    license(id);
    robot.clickOn(robot.lookup((Button b) -> "Device".equals(b.getText())).<Button>query());
    until(() -> M.app.deviceStage != null);
    return M.app.deviceStage;
  }

  /** Adds files as a drop on the play list does; an image's display time is typed in its dialog. */
  private void add(List<File> files, String imageSeconds) throws Exception {
    // add has to run on the FX thread because it changes the play list table and may open a
    // dialog. Runnable cannot throw checked exceptions, so they are wrapped, and a failure then
    // surfaces on the FX thread rather than in the test.
    Platform.runLater(() -> {
      try {
        call(M.dev, "add", new ArrayList<>(files));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    // Only one image dialog is answered, so pass null only when files contain no image.
    if (imageSeconds != null) {
      until(() -> robot.lookup("#sec").tryQuery().isPresent());
      TextField sec = node("#sec");
      // Clears whatever the dialog prefilled before typing the seconds.
      robot.interact(sec::clear);
      robot.clickOn(sec).write(imageSeconds);
      robot.clickOn(button((Stage) sec.getScene().getWindow(), "OK"));
    }
    WaitForAsyncUtils.waitForFxEvents();
  }

  private List<String> rows(Stage device) {
    TableView<PlayItemWrapper> table = in(device, "#table");
    // Joins state, name and time per row, for example "To upload clip.mp4 00:12.50".
    return table.getItems().stream().map(p -> p.stateProp.get() + " " + p.nameProp.get() + " " + p.timeProp.get())
      .collect(Collectors.toList());
  }

  private void clickRow(Stage device, int index) {
    // Rows are picked by getIndex, not by their position in the lookup, because table cells are
    // reused and the lookup order need not follow the rows.
    robot.clickOn(robot.from((Node) in(device, "#table")).lookup(".table-row-cell").<TableRow<?>>queryAll().stream()
      .filter(r -> r.getIndex() == index).findFirst().orElseThrow());
  }

  private long free() throws Exception {
    // Reads free from the private cw field of M.dev; this is the number that adding and removing
    // play list files adjusts.
    return ((ClientWrapper) field(M.dev, "cw")).free;
  }

  @Test
  void startScreenFormatsIdsShowsMoreFieldsAndRefusesAllEmpty() throws Exception {
    clearIds();
    TextField id0 = node("#id0");
    // The ^ is dropped and the letters are uppercased as they are typed, and the field regroups
    // the text to ABCD-1234.
    robot.clickOn(id0).write("ab^cd1234");
    until(() -> id0.getText().equals("ABCD-1234"));
    // Four clicks reveal fields 1 to 4, and once the fifth field is visible the plus button hides.
    for (int i = 0; i < 4; i++) robot.clickOn("#plus");
    assertTrue(((Node) node("#id4")).isVisible());
    assertFalse(((Node) node("#plus")).isVisible());

    robot.interact(id0::clear);
    // With every ID field empty, start only shows an alert and leaves the start screen usable.
    robot.clickOn("#start");
    assertEquals("Cannot start / Enter at least one device ID.", alert(true));
    assertTrue(onStartScreen());
  }

  @Test
  void startConnectsSavesTheUserAndShowsOnePanePerDevice() throws Exception {
    // Set before connecting so the name arrives with B's client. A has no name, so its pane shows
    // the grouped ID instead.
    standIn.devices.get(B).client.name = "Shop B";
    connectMain(A, B);
    List<TitledPane> panes = ((javafx.scene.control.Accordion) node("#accordion")).getPanes();
    assertEquals(List.of("ABCD-1234", "Shop B"), panes.stream().map(TitledPane::getText).collect(Collectors.toList()));
    // user.txt stores the IDs in their regular form and in the order they were typed.
    assertTrue(Files.readString(new File(M.DATA_DIR, "user.txt").toPath()).contains("\"clients\":[\"ABCD1234\",\"ABCD5678\"]"));

    // Switching B off greys only B's pane, and A's style stays empty.
    standIn.switchDevice(B, false);
    until(() -> panes.get(1).getStyle().contains("gray"));
    assertEquals("", panes.get(0).getStyle());
  }

  @Test
  void startShowsTheReasonOfNgAndTheFailureToConnect() throws Exception {
    // One unregistered ID among valid ones is enough to fail the whole start.
    connect(A, "ffff0000");
    assertEquals("Disconnected / Device FFFF0000 is not registered.", alert(true));
    until(this::onStartScreen);

    // With the server closed, the connection attempt itself fails, which gives a different alert.
    standIn.close();
    connect(A);
    assertEquals("Cannot connect / The waiting server could not be reached.", alert(true));
    until(this::onStartScreen);
  }

  @Test
  void anUnlicensedDeviceIsRefusedNewNamesAndEditing() throws Exception {
    // No licence was set, so connecting raises the expiry alert. Adding a name and opening the
    // device raise the same header again.
    assertEquals(List.of("The licence of device ABCD1234 has expired. / Please ask your dealer for a licence."),
      connectMain(A));
    robot.clickOn("#name").write("Ann");
    robot.clickOn(robot.lookup((Button b) -> "Add".equals(b.getText())).<Button>query());
    assertTrue(alert(true).startsWith("The licence of device ABCD1234 has expired."));
    robot.clickOn(robot.lookup((Button b) -> "Device".equals(b.getText())).<Button>query());
    assertTrue(alert(true).startsWith("The licence of device ABCD1234 has expired."));

    // After a short wait, no name has reached the device and no device window has opened.
    WaitForAsyncUtils.sleep(300, MILLISECONDS);
    assertTrue(standIn.devices.get(A).waits.list.isEmpty());
    assertNull(M.app.deviceStage);
  }

  @Test
  void licenceCheckAlertsOnTrialExpiryAndItsApproach() throws Exception {
    connectMain(A);
    long now = System.currentTimeMillis();
    // check(license, first) returns _checkLicense's boolean, followed by the alert header if one
    // appeared. A licence of 0 is a trial, and a first use 25 hours back already counts as
    // expired. A licence time already past is expired. Times within 24, 48 or 72 hours warn with
    // that bound, and 80 hours ahead passes silently.
    assertEquals("true Device ABCD1234 is on trial.", check(0, now));
    assertEquals("false The licence of device ABCD1234 has expired.", check(0, now - 25 * HOUR));
    assertEquals("false The licence of device ABCD1234 has expired.", check(now - HOUR, now));
    assertEquals("true The licence of device ABCD1234 expires within 24 hours.", check(now + 12 * HOUR, now));
    assertEquals("true The licence of device ABCD1234 expires within 48 hours.", check(now + 36 * HOUR, now));
    assertEquals("true The licence of device ABCD1234 expires within 72 hours.", check(now + 60 * HOUR, now));
    assertEquals("true", check(now + 80 * HOUR, now));
  }

  /**
   * Builds a bare Client with the given times and runs the private _checkLicense on the FX thread.
   * It waits for either the result or an alert, since the method may not return until its alert is
   * answered.
   */
  private String check(long license, long first) throws Exception {
    Client client = new Client();
    client.init();
    client.id = A;
    client.license = license;
    client.first = first;
    CompletableFuture<Object> result = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        result.complete(call(M.main, "_checkLicense", client));
      } catch (Exception e) {
        result.completeExceptionally(e);
      }
    });
    until(() -> result.isDone() || robot.lookup(".dialog-pane").tryQuery().isPresent());
    String header = "";
    // Only the header part of "header / content" is kept, with a leading space.
    if (robot.lookup(".dialog-pane").tryQuery().isPresent()) header = " " + alert(true).split(" / ")[0];
    // Once the alert is closed, get waits up to five seconds for the method to return.
    return result.get(5, SECONDS) + header;
  }

  @Test
  void theListAndSummaryFollowTheExpandedDevice() throws Exception {
    standIn.devices.get(A).waits.list.addAll(List.of("Ann", "Bob"));
    standIn.devices.get(A).waits.keep.add("Cy");
    standIn.devices.get(B).waits.list.add("Dee");
    connectMain(A, B);
    assertEquals(List.of("Ann", "Bob"), list());
    // The summary counts both lists of the expanded device: two waiting and one kept.
    assertEquals("Waiting 2, kept 1", ((Label) node("#summary")).getText());

    // Clicking B's title expands its pane, and the list switches to B's names.
    robot.clickOn("ABCD-5678");
    until(() -> list().equals(List.of("Dee")));
    assertEquals("Waiting 1, kept 0", ((Label) node("#summary")).getText());
  }

  @Test
  void addingANameSendsItUnlessEmptyOrTheDeviceIsOff() throws Exception {
    connectMain(A);
    license(A);
    Button add = robot.lookup((Button b) -> "Add".equals(b.getText())).query();
    // A click with the name field empty sends nothing; only Eve ends up in the list.
    robot.clickOn(add);
    robot.clickOn("#name").write("Eve").clickOn(add);
    until(() -> list().equals(List.of("Eve")));
    assertEquals(List.of("Eve"), standIn.devices.get(A).waits.list);
    // The field clears after a name has been sent.
    assertEquals("", ((TextField) node("#name")).getText());

    // Once the app sees A as off, a typed name does not reach the device, even with a valid
    // licence.
    standIn.switchDevice(A, false);
    until(() -> !M.clients.get(A).onoff);
    license(A);
    robot.clickOn("#name").write("Fay").clickOn(add);
    WaitForAsyncUtils.sleep(300, MILLISECONDS);
    assertEquals(List.of("Eve"), standIn.devices.get(A).waits.list);
  }

  @Test
  void deletingANameAsksFirst() throws Exception {
    standIn.devices.get(A).waits.list.addAll(List.of("Ann", "Bob"));
    connectMain(A);
    robot.clickOn(deleteButton(1));
    // Index 1 is Bob, shown with his 1-based position. Cancel leaves both lists as they were.
    assertEquals("Delete a name / Delete 2. Bob?", alert(false));
    robot.clickOn(deleteButton(1));
    alert(true);
    until(() -> list().equals(List.of("Ann")));
    assertEquals(List.of("Ann"), standIn.devices.get(A).waits.list);

    // while the dialog is open, the counter calls Ann and Cy comes: Dee is still the one deleted
    robot.interact(() -> M.main.updateWaits(waits("Ann", "Dee")));
    robot.clickOn(deleteButton(1));
    until(() -> robot.lookup(".dialog-pane").tryQuery().isPresent());
    // Dee moves to index 0 and Cy takes index 1, yet the open dialog and the deletion still follow
    // Dee rather than the row index.
    robot.interact(() -> M.main.updateWaits(waits("Dee", "Cy")));
    assertEquals("Delete a name / Delete 2. Dee?", alert(true));
    until(() -> standIn.devices.get(A).waits.list.equals(List.of("Cy")));
  }

  private Button deleteButton(int index) {
    // Cells are matched by getIndex because cells are reused; the Delete button is then searched
    // only inside that cell.
    ListCell<?> cell = robot.from(robot.lookup("#list")).lookup(".list-cell").<ListCell<?>>queryAll().stream()
      .filter(c -> c.getIndex() == index).findFirst().orElseThrow();
    return robot.from(cell).lookup((Button b) -> "Delete".equals(b.getText())).query();
  }

  private Waits waits(String... names) {
    Waits waits = new Waits();
    waits.init();
    waits.client = A;
    waits.list.addAll(List.of(names));
    return waits;
  }

  @Test
  void deviceWindowShowsTheSettingsAndEditsThem() throws Exception {
    // Edits the Client that standIn holds before connecting, so the device window opens with these
    // values.
    Client held = standIn.devices.get(A).client;
    held.name = "Shop";
    held.rotation = 90;
    held.logo.name = "logo.png";
    held.logo.size = 2048;
    held.play.created = 1700000000000L;
    PlayItem item = new PlayItem();
    item.name = "a.mp4";
    item.size = 1048576;
    item.time = 12500;
    held.play.items.add(item);
    connectMain(A);
    Stage device = openDevice(A);

    assertEquals("ABCD-1234", ((TextField) in(device, "#id")).getText());
    assertEquals("Shop", ((TextField) in(device, "#name")).getText());
    // A logo of 2048 bytes is shown as 2.00 KB, in parentheses before its name.
    assertEquals("(2.00 KB) logo.png", ((TextField) in(device, "#logo")).getText());
    assertEquals("90°", ((TextField) in(device, "#rotation")).getText());
    assertTrue(((TextField) in(device, "#storage")).getText().matches(".+ used of .+, .+ free"));
    assertEquals(Util.epoch2datetime(1700000000000L), ((TextField) in(device, "#play")).getText());
    assertEquals(Util.epoch2date(M.clients.get(A).license), ((TextField) in(device, "#license")).getText());
    assertEquals(List.of("On device a.mp4 00:12.50"), rows(device));

    // The window has several Choose buttons, and the one in grid row 6 is the rotation one.
    robot.clickOn(robot.from(device.getScene().getRoot())
      .lookup((Button b) -> "Choose".equals(b.getText()) && GridPane.getRowIndex(b) == 6).<Button>query());
    until(() -> robot.lookup(".combo-box").tryQuery().isPresent());
    ComboBox<String> degrees = node(".combo-box");
    // Selecting a value and pressing OK on its alert changes only the window's field, not the
    // device.
    robot.interact(() -> degrees.getSelectionModel().select("180°"));
    alert(true);
    assertEquals("180°", ((TextField) in(device, "#rotation")).getText());

    // Cancel closes the window and resets deviceStage, and it sends nothing, so the held name is
    // unchanged.
    robot.clickOn(button(device, "Cancel"));
    until(() -> M.app.deviceStage == null && !device.isShowing());
    assertEquals("Shop", held.name);
  }

  @Test
  void playListAddsMovesAndRemovesFilesAndCountsFreeSpace() throws Exception {
    connectMain(A);
    Stage device = openDevice(A);
    long free = free();
    File clip = mp4("clip.mp4", 12500);
    File still = png("still.png");
    // short.mp4 lasts 1000 ms and does not become a row. still.png takes the 7.5 seconds typed in
    // its dialog.
    add(List.of(clip, still, mp4("short.mp4", 1000)), "7.5");
    assertEquals(List.of("To upload clip.mp4 00:12.50", "To upload still.png 00:07.50"), rows(device));
    // Free space drops by exactly the file lengths of the two rows that were added.
    assertEquals(free - clip.length() - still.length(), free());

    // CLIP.mp4 differs from clip.mp4 only in case and is not added, so there are still two rows.
    add(List.of(mp4("CLIP.mp4", 3000)), null);
    assertEquals(2, rows(device).size());

    // Up on row 1 swaps it with row 0, and Down on row 0 swaps the two back.
    clickRow(device, 1);
    robot.clickOn(button(device, "Up"));
    assertEquals("To upload still.png 00:07.50", rows(device).get(0));
    clickRow(device, 0);
    robot.clickOn(button(device, "Down"));
    assertEquals("To upload clip.mp4 00:12.50", rows(device).get(0));
    clickRow(device, 0);
    robot.clickOn(button(device, "Remove"));
    assertEquals(List.of("To upload still.png 00:07.50"), rows(device));
    // Removing clip.mp4 gives its length back to the free space.
    assertEquals(free - still.length(), free());
  }

  @Test
  void uploadIsRefusedWithoutEnoughFreeSpace() throws Exception {
    connectMain(A);
    // Free space is set to 10 bytes before the window opens. The alert reports the shortfall as
    // the file length minus 10.
    M.clients.get(A).free = 10;
    Stage device = openDevice(A);
    File clip = mp4("clip.mp4", 12500);
    add(List.of(clip), null);
    robot.clickOn(button(device, "OK"));
    assertEquals("Cannot upload / Not enough free space on the device: " + (clip.length() - 10) + " B short.", alert(true));
    // After the refusal the window stays open with its edits.
    assertTrue(device.isShowing());
  }

  @Test
  void uploadSendsSettingsLogoAndFilesThroughTheRelay() throws Exception {
    connectMain(A);
    Stage device = openDevice(A);
    File clip = mp4("clip.mp4", 12500);
    add(List.of(clip), null);
    File logo = png("logo.png");
    ((ClientWrapper) field(M.dev, "cw")).newLogo = logo;
    TextField name = in(device, "#name");
    robot.interact(name::clear);
    robot.clickOn(name).write("Shop 2");
    robot.clickOn(button(device, "OK"));

    // The upload is taken as finished once the progress text exists and its OK button is enabled.
    until(() -> robot.lookup("#text").tryQuery().isPresent() && !((Button) node("#ok")).isDisabled());
    assertEquals("Connecting to the relay... ok\nLogo logo.png... ok\nFile 1/1 clip.mp4... ok\nFinished.",
      ((TextArea) node("#text")).getText());
    until(() -> "Shop 2".equals(M.clients.get(A).name));
    Client held = standIn.devices.get(A).client;
    assertEquals("logo.png", held.logo.name);
    assertEquals("clip.mp4 12500", held.play.items.get(0).name + " " + held.play.items.get(0).time);
    assertTrue(held.play.created > 0);
    File dir = standIn.devices.get(A).dir;
    // The device directory receives byte-for-byte copies of both the clip and the logo.
    assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(dir, "clip.mp4").toPath()));
    assertArrayEquals(Files.readAllBytes(logo.toPath()), Files.readAllBytes(new File(dir, "logo.png").toPath()));
    // The main window's pane title follows the new name.
    assertEquals("Shop 2", ((TitledPane) node("#client0")).getText());

    robot.clickOn("#ok");
    // Closing the progress dialog removes its text area.
    until(() -> robot.lookup("#text").tryQuery().isEmpty());

    // opened again, the State cells show the new rows: the file is on the device now
    Stage again = openDevice(A);
    // Only non-empty cells of the column with id columnState are read, because the table also
    // shows blank rows.
    List<String> states = robot.from((Node) in(again, "#table")).lookup(".table-cell").<TableCell<?, ?>>queryAll()
      .stream().filter(c -> "columnState".equals(c.getTableColumn().getId()) && !c.isEmpty())
      .map(TableCell::getText).collect(Collectors.toList());
    assertEquals(List.of(Lang.getString("dev.play.state.stable")), states);

    // OK again without choosing a logo keeps the one on the device
    robot.clickOn(button(again, "OK"));
    until(() -> robot.lookup("#text").tryQuery().isPresent() && !((Button) node("#ok")).isDisabled());
    assertEquals("logo.png", held.logo.name);
  }

  @Test
  void theFolderOfTheLastAddedFileIsRemembered() throws Exception {
    connectMain(A);
    openDevice(A);
    add(List.of(mp4("clip.mp4", 12500)), null);
    assertEquals(media.getAbsoluteFile(), M.OPEN_DIR.getAbsoluteFile());
    assertEquals(media.getAbsolutePath(), Files.readString(new File(M.DATA_DIR, "dir.txt").toPath()));
  }

  @Test
  void imageTimeRoundTripsThroughItsDialog() throws Exception {
    // Loads the image dialog on its own from its FXML with the app's bundle, outside the main
    // window.
    FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("view/ImageLayout.fxml"), Lang.bundle);
    Parent root = loader.load();
    ImageController controller = loader.getController();
    File still = png("still.png");
    Locale locale = Locale.getDefault();
    robot.interact(() -> {
      // where a comma is the decimal mark
      Locale.setDefault(Locale.GERMANY);
      Stage stage = new Stage();
      stage.setScene(new javafx.scene.Scene(root));
      // 83450 ms is 1 min 23.45 s. set() fills the fields and actionOk() reads them back, both
      // under the German locale.
      controller.set(stage, still, 83450);
      controller.actionOk();
      Locale.setDefault(locale);
    });
    // The seconds field holds 23.45 with a dot even under a comma locale, and getTime reads it
    // back as 83450.
    assertEquals("23.45", ((TextField) robot.from(root).lookup("#sec").query()).getText());
    assertEquals(83450, controller.getTime());

    robot.interact(() -> {
      ((TextField) robot.from(root).lookup("#min").query()).setText("x");
      // A non-number in #min makes getTime 0 instead of throwing.
      controller.actionOk();
    });
    assertEquals(0, controller.getTime());
  }

  @Test
  void clientWrapperCastCarriesTheEditedPlayList() {
    Client client = new Client();
    client.init();
    client.id = A;
    client.name = "Shop";
    client.play.created = 5;
    PlayItem item = new PlayItem();
    item.name = "a.mp4";
    item.time = 3000;
    client.play.items.add(item);
    ClientWrapper wrapper = new ClientWrapper(client);
    wrapper.playItems.add(0, new PlayItemWrapper(item));
    // The new wrapper is placed before the one the constructor made for item. Renaming it changes
    // only the wrapper, so item and the second entry keep a.mp4.
    wrapper.playItems.get(0).name = "b.mp4";

    Client cast = wrapper.cast();
    // cast returns a new Client whose items follow playItems, and created becomes -1.
    assertEquals(A + " Shop -1", cast.id + " " + cast.name + " " + cast.play.created);
    // Each item prints as {name / size / time}; the size was never set, so it shows 0.
    assertEquals("[{b.mp4 / 0 / 3000}, {a.mp4 / 0 / 3000}]", cast.play.items.toString());
    // The original client still holds its single item.
    assertEquals(1, client.play.items.size());
  }
}
