package com.fendario.demo;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendario.TestPrinter;
import com.fendario.demo.service.FileObserverService;
import com.github.angads25.filepicker.model.FileListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.fendario.TestPrinter.idle;
import static com.fendario.demo.FileObserverConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileObserverTest {
    private Application app;
    private TestPrinter printer;
    private File folder;
    private ActivityController<FileObserverActivity> screen;
    private ServiceController<FileObserverService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        printer = new TestPrinter(0);
        folder = new File(Environment.getExternalStorageDirectory(), "watch");
        folder.mkdirs();
        screen = Robolectric.buildActivity(FileObserverActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        printer.close();
    }

    /** Every setting is kept in file_observer_data and shown on the next start; a bad IP or port is refused. */
    @Test
    public void settingsAreShownAgainOnNextStart() {
        pickFolder();
        chooseFileType(4);
        AlertDialog wifi = pickWifi("300.1.1.1");
        EditText addr = wifi.findViewById(R.id.et_wifi_addr);
        assertTrue(wifi.isShowing());
        assertEquals(app.getString(R.string.ip_addr_error), addr.getError().toString());
        addr.setText("127.0.0.1:abc");
        addr.setError(null);
        wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(wifi.isShowing());
        assertEquals(app.getString(R.string.ip_addr_error), addr.getError().toString());
        addr.setText("127.0.0.1:9100");
        wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(wifi.isShowing());
        int[] switches = {R.id.auto_start, R.id.auto_reconnect, R.id.delete_file, R.id.send_files_directly,
                R.id.switch_black_mark_paper};
        for (int id : switches) click(id);
        select(R.id.spinner_paper_size, 3);
        select(R.id.simulation_type, 1);
        select(R.id.img_print_mode, 1);
        this.<EditText>view(R.id.et_black_mark_paper_width).setText("3.5");
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(FileObserverActivity.class).setup();

        assertEquals(folder.getAbsolutePath(), text(R.id.tv_folder_path));
        assertEquals("TXT", text(R.id.tv_file_type));
        assertEquals(View.GONE, view(R.id.img_print_mode).getVisibility());
        assertEquals("Office", text(R.id.tv_printer));
        assertEquals("3.5", text(R.id.et_black_mark_paper_width));
        for (int id : switches) assertTrue(this.<CompoundButton>view(id).isChecked());
        int[] spinners = {R.id.printer_type, R.id.spinner_paper_size, R.id.simulation_type, R.id.img_print_mode};
        int[] positions = {1, 3, 1, 1};
        for (int i = 0; i < spinners.length; i++) {
            assertEquals(positions[i], this.<Spinner>view(spinners[i]).getSelectedItemPosition());
        }
        SharedPreferences sp = app.getSharedPreferences(SP_NAME, 0);
        assertEquals("127.0.0.1:9100", sp.getString(PRINTER_ADDR, null));
        assertEquals(8, sp.getInt(PAPER_SIZE, 0));
    }

    /** Start connects, switches to ESC/POS, prints and deletes a finished TXT file; a second start changes nothing; Stop ends it. */
    @Test
    public void servicePrintsFinishedFilesUntilStopped() throws Exception {
        pickFolder();
        chooseFileType(4);
        pickWifi("127.0.0.1:" + printer.port());
        click(R.id.delete_file);
        startService();
        DSFileObserver observer = observer();
        service.startCommand(0, 2);
        File file = write("a.txt", "hello");
        observer.onEvent(FileObserver.CLOSE_WRITE, "a.txt");
        assertEquals("\u001f\u001b\u0000hello\r\n", new String(printer.awaitBytes(10), StandardCharsets.ISO_8859_1));
        TestPrinter.waitFor(() -> !file.exists());

        screen = Robolectric.buildActivity(FileObserverActivity.class).setup();
        idle();
        assertFalse(view(R.id.bt_start).isEnabled());
        assertFalse(view(R.id.bt_select_folder).isEnabled());
        click(R.id.bt_stop);
        assertEquals(FileObserverService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        assertTrue(view(R.id.bt_start).isEnabled());
        assertTrue(view(R.id.bt_select_folder).isEnabled());
        TestPrinter.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("FileObserverService")));
    }

    /** Rule: only finished files of the chosen type (any case) are sent; other types and .tmp skipped; one that cannot be read (here a folder) is reported and kept. */
    @Test
    public void serviceRoutesFilesByType() throws Exception {
        pickFolder();
        chooseFileType(3);
        pickWifi("127.0.0.1:" + printer.port());
        click(R.id.send_files_directly);
        click(R.id.delete_file);
        startService();
        DSFileObserver observer = observer();
        write("a.txt", "text");
        write("b.tmp", "temp");
        write("c.PDF", "%PDF-c");
        write("d.Pdf", "%PDF-d");
        observer.onEvent(FileObserver.CLOSE_WRITE, "a.txt");
        observer.onEvent(FileObserver.CLOSE_WRITE, "b.tmp");
        observer.onEvent(FileObserver.CREATE, "c.PDF");
        observer.onEvent(FileObserver.MOVED_TO, "d.Pdf");
        assertEquals("\u001f\u001b\u0002%PDF-d\r\n", new String(printer.awaitBytes(11), StandardCharsets.ISO_8859_1));
        File unreadable = new File(folder, "e.pdf");
        assertTrue(unreadable.mkdir());
        observer.onEvent(FileObserver.MOVED_TO, "e.pdf");
        TestPrinter.waitFor(() -> (unreadable.getAbsolutePath() + " cannot be read").equals(notified()));
        assertTrue(unreadable.exists());
    }

    /** A PDF with blank pages prints and is deleted, and the next PDF dropped in prints too. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void servicePrintsPdfWithBlankPagesThenTheNext() throws Exception {
        pickFolder();
        chooseFileType(3);
        pickWifi("127.0.0.1:" + printer.port());
        click(R.id.delete_file);
        startService();
        DSFileObserver observer = observer();
        File blank = new File(folder, "blank.pdf");
        Files.write(blank.toPath(), TestPrinter.pdf(203, 20, 101.5f, 20, 0, 0));
        observer.onEvent(FileObserver.CLOSE_WRITE, "blank.pdf");
        TestPrinter.waitFor(() -> !blank.exists());
        File next = new File(folder, "next.pdf");
        Files.write(next.toPath(), TestPrinter.pdf(203, 20, 101.5f, 20));
        observer.onEvent(FileObserver.CLOSE_WRITE, "next.pdf");
        TestPrinter.waitFor(() -> !next.exists());
    }

    /** An unreachable printer makes the service answer ERR_STOP, which unlocks the screen. */
    @Test
    public void unreachablePrinterUnlocksScreen() throws Exception {
        pickFolder();
        pickWifi("127.0.0.1:" + printer.port());
        printer.close();
        startService();
        TestPrinter.waitFor(() -> view(R.id.bt_start).isEnabled());
        assertFalse(view(R.id.bt_stop).isEnabled());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Start without a folder is refused; the service answers ERR_PARA, shown as a toast.
     * Restarted by the system with no intent, it notifies instead, also when a permission is missing.
     */
    @Test
    public void startWithoutFolderOrPrinter() {
        click(R.id.bt_start);
        assertEquals("Folder is NULL", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        Intent intent = new Intent(app, FileObserverService.class).putExtra(FROM_ACTIVITY, true);
        service = Robolectric.buildService(FileObserverService.class, intent).create().startCommand(0, 1);
        idle();
        assertEquals("No folder or printer selected", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(view(R.id.bt_start).isEnabled());
        service.get().onStartCommand(null, 0, 2);
        assertEquals("No folder or printer selected", notified());
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service.get().onStartCommand(null, 0, 3);
        assertEquals("No Permission", notified());
    }

    /** BOOT_COMPLETED starts the service only when auto start is on. */
    @Test
    public void bootStartsServiceWhenAutoStartIsOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        click(R.id.auto_start);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(FileObserverService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The "go to setting" link opens this app's system settings page. */
    @Test
    public void goToSettingLinkOpensAppDetails() {
        TextView link = view(R.id.tv_go_to_auto_start_setting);
        Spanned text = (Spanned) link.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.fendario.demo", intent.getDataString());
    }

    private void pickFolder() {
        click(R.id.bt_select_folder);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.fileList);
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileListItem) list.getItemAtPosition(i)).getLocation().equals(folder.getAbsolutePath())) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.file_mark).performClick();
            }
        }
        picker.findViewById(R.id.select).performClick();
        idle();
    }

    private void chooseFileType(int which) {
        click(R.id.bt_file_type);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        idle();
    }

    private AlertDialog pickWifi(String address) {
        select(R.id.printer_type, 1);
        click(R.id.bt_printer);
        return TestPrinter.enterWifi("Office", address);
    }

    private void startService() {
        click(R.id.bt_start);
        assertFalse(view(R.id.bt_start).isEnabled());
        assertTrue(view(R.id.bt_stop).isEnabled());
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(FileObserverService.class, intent).create().startCommand(0, 1);
    }

    /** The service's watcher, once its listener is set (the field is assigned before that). */
    private DSFileObserver observer() {
        TestPrinter.waitFor(() -> {
            DSFileObserver observer = ReflectionHelpers.getField(service.get(), "fileObserver");
            return observer != null && observer.listener != null;
        });
        return ReflectionHelpers.getField(service.get(), "fileObserver");
    }

    /** The text of the service's error and status notification. */
    private String notified() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(10000);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private File write(String name, String content) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    private void select(int id, int position) {
        this.<Spinner>view(id).setSelection(position);
        idle();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    private <T extends View> T view(int id) {
        return screen.get().findViewById(id);
    }
}
