/*
 * Runs a demo screen that connects to a printer over Bluetooth, Wi-Fi or USB and sends it
 * pictures, PDF or text files, sample data, text, lines, barcodes, QR codes and emulation
 * switches. Button handlers read and check input on the UI thread, then queue the printer work on
 * one single-thread executor, so connects, disconnects and print jobs run one at a time in the
 * order they were requested. The state shared across these methods is the volatile connection, the
 * print wrapper cached by getPrintFun, the copy count and the paper width in inches. The paper
 * width is read from preferences at start and on reconnect and rewritten after each successful
 * connect. Most entered values are written to SharedPreferences and read back by restoreData when
 * the activity is created, while results come back through callbacks and are posted to the status
 * views with runOnUiThread.
 */
package com.fendario.demo;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fendario.print.ESCPOS;
import com.fendario.print.connection.BluetoothConnection;
import com.fendario.print.connection.IConnection;
import com.fendario.print.connection.UsbConnection;
import com.fendario.print.connection.WifiConnection;
import com.fendario.print.utils.BluetoothUtils;
import com.fendario.print.utils.UsbUtils;
import com.fendario.print.wrapper.BasePrintFun;
import com.fendario.print.wrapper.Code128Setting;
import com.fendario.print.wrapper.ESCPOSPrintFun;
import com.fendario.print.wrapper.FontSetting;
import com.fendario.print.wrapper.QRCodeSetting;
import com.fendario.print.wrapper.Result;
import com.fendario.print.wrapper.WrapperConstant;
import com.fendario.print.wrapper.ZPLPrintFun;
import com.nbsp.materialfilepicker.MaterialFilePicker;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import static com.fendario.demo.Constant.*;

@SuppressWarnings({"StringBufferReplaceableByString", "ConstantConditions"})
public class MainActivity extends AppCompatActivity {
    // All five are requested together, with request code 1, whenever verifyPermissions finds one
    // of the three it checks missing; READ_EXTERNAL_STORAGE and ACCESS_FINE_LOCATION are requested
    // but never checked on their own.
    private static String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
    };
    private static boolean crashing = false;
    private final String TAG = MainActivity.class.getSimpleName();
    // Every connect, disconnect and print job is queued here, so they run one after another on one
    // background thread in submission order. A connect queued right after a disconnect therefore
    // sees that disconnect finished, and a slow job such as the three-second Wi-Fi disconnect wait
    // delays everything queued behind it.
    private final Executor SINGLE_EXECUTOR = Executors.newSingleThreadExecutor();
    // Request codes passed to Matisse and MaterialFilePicker; onActivityResult tells the two
    // pickers apart by them, so they must stay distinct.
    public static final int REQUEST_CODE_IMAGE = 4;
    public static final int REQUEST_FILE_CODE = 5;
    // Paper width in inches handed to the print wrapper, with -1 meaning unset. restoreData
    // replaces it with the stored MODE value (4 if none), saveConnection with the width of the
    // selected paper size, and DSConnectLast with the stored MODE again.
    private int paperWidthInch = -1;
    // Paths of the chosen picture and file; the empty string means nothing has been chosen, which
    // DSPrintPicture and DSPrintFile test before printing. Both are set by onActivityResult and by
    // restoreData.
    private String picPath = "";
    private String filePath = "";
    // Formats the start and end times of a print Result as month-day and time down to milliseconds
    // for the status line.
    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss:SSS", Locale.getDefault());

    // copies is written on the UI thread by CopiesTextWatcher and read inside executor jobs, and
    // connection is written inside connect and DSDisconnect jobs and read on the UI thread by
    // checkConnectionNotNull; volatile makes each write visible to the other thread.
    private volatile int copies;
    private volatile IConnection connection;
    // Cached print wrapper; getPrintFun rebuilds it whenever it wraps a different connection
    // object or is the wrong wrapper class for the current emulation.
    private volatile BasePrintFun basePrintFun;
    private SharedPreferences sharedPreferences;
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
    // Selects which wrapper class getPrintFun builds. restoreData loads it from SIMULATION_INDEX,
    // and switchEmulation updates it only after switching to ESCPOS or ZPL.
    private int simulationType = WrapperConstant.SIMULATION_ESCPOS;
    // Only logs Bluetooth link and adapter state changes; it changes no field or view, so the
    // connection labels are not updated by it.
    private BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i("receive", intent.getAction());
            if (action != null) {
                switch (action) {
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        Logger.i("btReceiver", "receiver:Bluetooth connected");
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        Logger.i("btReceiver", "receiver:Bluetooth disconnected");
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // EXTRA_STATE falls back to -1 when the intent carries no state.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        Logger.i("btReceiver", "state:" + state);
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);//键盘弹出时调整布局大小
        setContentView(R.layout.activity_main);
        // The permission dialog is shown asynchronously; setup continues right away without
        // waiting for the user's answer.
        verifyPermissions();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered here and unregistered in onDestroy, so the pair spans the whole activity
        // lifetime.
        registerReceiver(btReceiver, intentFilter);
        // Preferences must be opened before init and restoreData, since both read from them
        // straight away; init reads the saved copy count.
        sharedPreferences = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        init();
        restoreData();
    }

    @Override
    protected void onDestroy() {
        // paperWidthInch is reset first, so the example print refuses to run on a destroyed
        // activity.
        paperWidthInch = -1;
        // The connection is closed directly on the UI thread here, not through the executor, so it
        // does not wait for jobs still queued.
        if (connection != null) {
            connection.disconnect();
        }
        unregisterReceiver(btReceiver);
        super.onDestroy();
    }

    //检查并申请所需权限
    private void verifyPermissions() {
        boolean isAllGranted;
        //检查是否有文件读写、定位和相机权限
        isAllGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        // 如果有权限未授予，则向用户申请
        if (!isAllGranted) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }
    }

    /**
     * 首次加载时初始化
     */
    private void init() {
        // The view fields bound here must be set before restoreData runs, because restoreData
        // fills them from preferences.
        lastName = findViewById(R.id.tv_last_name);
        lastAddr = findViewById(R.id.tv_last_addr);
        curName = findViewById(R.id.tv_current_name);
        curAddr = findViewById(R.id.tv_current_addr);
        spPrinterType = findViewById(R.id.spinner_printer);
        spPrinterType.setOnItemSelectedListener(new PrinterTypeOnItemSelectedListener());
        spPaperSize = findViewById(R.id.spinner_paper_size);
        spPaperSize.setOnItemSelectedListener(new PaperSizeOnItemSelectedListener());
        tvFilePath = findViewById(R.id.tv_file_path);
        tvPicPath = findViewById(R.id.tv_pic_path);
        LinearLayout drawerContent = findViewById(R.id.ll_drawer);
        Toolbar toolbar = findViewById(R.id.toolBar);
        DrawerLayout drawerLayout = findViewById(R.id.drawer);
        EditText etCopies = findViewById(R.id.et_copies);
        tvState = findViewById(R.id.tv_state);
        tvLink = findViewById(R.id.tv_link);
        etX = findViewById(R.id.et_X);
        etY = findViewById(R.id.et_Y);
        etText = findViewById(R.id.et_text);
        etBarHeight = findViewById(R.id.et_bar_height);
        etBarWidth = findViewById(R.id.et_bar_width);
        etBarHriPosition = findViewById(R.id.et_bar_HRI_position);
        etQrSize = findViewById(R.id.et_qr_size);
        etQrLevel = findViewById(R.id.et_qr_level);
        etJustification = findViewById(R.id.et_justification);
        etHL = findViewById(R.id.et_h_l);
        etHB = findViewById(R.id.et_h_b);
        etLM = findViewById(R.id.et_left_margin);
        etThreshold = findViewById(R.id.et_threshold);
        // The watcher is attached before restoreData sets the stored threshold, so that setText
        // writes the same value back to preferences.
        etThreshold.addTextChangedListener(new ThresholdTextWatcher());
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) drawerContent.getLayoutParams();
        // The drawer takes 90% of the screen width, truncated to whole pixels; on a
        // 1080-pixel-wide screen that is 972 pixels.
        layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        drawerContent.setLayoutParams(layoutParams);
        // The watcher is attached before the saved count is put into the field, so the setText
        // below runs afterTextChanged once and stores the same value again. With no saved count,
        // copies starts at 1.
        etCopies.addTextChangedListener(new CopiesTextWatcher(etCopies));
        copies = sharedPreferences.getInt(PRINT_COPIES, 1);
        etCopies.setText(Integer.toString(copies));
        // syncState draws the toolbar icon to match the drawer's current state, and adding the
        // toggle as a listener keeps the icon in step as the drawer opens and closes.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * 每次加载时恢复数据
     */
    public void restoreData() {
        // paperWidthInch defaults to 4 when no printer has connected yet.
        paperWidthInch = sharedPreferences.getInt(MODE, INCH_4);
        // Each preference has its own fallback: the name and address show the nothing string, the
        // printer type spinner starts at its first entry and the paper size spinner at its second.
        lastName.setText(sharedPreferences.getString(LAST_NAME, getString(R.string.nothing)));
        lastAddr.setText(sharedPreferences.getString(LAST_ADDR, getString(R.string.nothing)));
        // The spinner listeners may be called for these selections, and then they just write the
        // same positions back to PRINTER_TYPE and PAPER_SIZE_INDEX.
        spPrinterType.setSelection(sharedPreferences.getInt(PRINTER_TYPE, 0));
        spPaperSize.setSelection(sharedPreferences.getInt(PAPER_SIZE_INDEX, 1));
        // The assignment inside setText sets the field and the shown path to the same stored value
        // in one step.
        tvFilePath.setText(filePath = sharedPreferences.getString(FILE_PATH, ""));
        tvPicPath.setText(picPath = sharedPreferences.getString(PIC_PATH, ""));
        etHL.setText(sharedPreferences.getString(HL, "0"));
        etHB.setText(sharedPreferences.getString(HB, "0"));
        etX.setText(sharedPreferences.getString(X, "0"));
        etY.setText(sharedPreferences.getString(Y, "0"));
        etBarHeight.setText(sharedPreferences.getString(BAR_HEIGHT, ""));
        etBarWidth.setText(sharedPreferences.getString(BAR_WIDTH, ""));
        etBarHriPosition.setText(sharedPreferences.getString(BAR_HRI_POSITION, ""));
        etText.setText(sharedPreferences.getString(TEXT, "123abc"));
        etQrSize.setText(sharedPreferences.getString(QR_SIZE, ""));
        etQrLevel.setText(sharedPreferences.getString(QR_LEVEL, ""));
        etLM.setText(sharedPreferences.getString(MARGIN, "0"));
        etJustification.setText(sharedPreferences.getString(JUSTIFICATION, ""));
        // The four font flags are loaded here but sent to the printer only when OK is pressed in
        // textSetting.
        isDoubleHeight = sharedPreferences.getBoolean(DOUBLE_HEIGHT, false);
        isDoubleWidth = sharedPreferences.getBoolean(DOUBLE_WIDTH, false);
        isUnderline = sharedPreferences.getBoolean(UNDERLINE, false);
        isBold = sharedPreferences.getBoolean(BOLD, false);
        etThreshold.setText(sharedPreferences.getString(THRESHOLD, "195"));
        // getInt falls back to 0 when no emulation has been chosen yet.
        simulationType = sharedPreferences.getInt(SIMULATION_INDEX, 0);
    }

    /**
     * 连接按钮的点击回调
     *
     * @param view 参数
     */
    public void DSConnect(View view) {
        // The spinner position decides the transport: the BLUETOOTH and WIFI positions get their
        // own dialogs and any other position is handled as USB.
        int selectedItemPosition = spPrinterType.getSelectedItemPosition();
        if (selectedItemPosition == BLUETOOTH) {
            if (!BluetoothUtils.isEnable()) {
                // With Bluetooth off, the user is asked to turn it on and this method returns.
                // When the listener reports the adapter enabled, it calls DSConnect again, which
                // now finds Bluetooth on; if the adapter stays off, nothing more happens.
                BluetoothUtils.openBluetooth(this, new BluetoothUtils.StateChangeListener() {
                    @Override
                    public void state(boolean enable) {
                        if (enable) {
                            DSConnect(null);
                        }
                    }
                });
                return;
            }
            Set<BluetoothDevice> bondedDevices = BluetoothUtils.getBondedDevices();
            // A null set means the bonded devices could not be read, so a toast is shown instead
            // of an empty list.
            if (bondedDevices == null) {
                Toast.makeText(MainActivity.this, R.string.bt_not_available, Toast.LENGTH_SHORT).show();
                return;
            }
            int i = 0;
            // Each entry is the device name, a newline, then its hardware address; connect splits
            // the chosen entry on that newline, taking the name from the first part and the
            // address from the second.
            String[] strings = new String[bondedDevices.size()];
            for (BluetoothDevice device : bondedDevices) {
                strings[i++] = device.getName() + "\n" + device.getAddress();
            }
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
            arrayAdapter.addAll(strings);
            // The list dialog is shown as a fragment; choosing an entry starts connect with that
            // entry's text and closes the dialog.
            new ListDialog<String>()
                    .setAdapter(arrayAdapter)
                    .setTitle(R.string.dialog_bt)
                    .setItemClickListener(new ListDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position, Adapter adapter) {
                            Logger.i(TAG, "onClick: " + adapter.getItem(position));
                            connect((String) adapter.getItem(position));
                            dialog.dismiss();
                        }
                    })
                    .setAdjust(true)
                    .setNegativeButtonText(R.string.cancel)
                    .show(getSupportFragmentManager(), "dialog");
        } else if (selectedItemPosition == WIFI) {
            final AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
            View addrView = getLayoutInflater().inflate(R.layout.layout_wifi_addr, null, false);
            final EditText etAddr = addrView.findViewById(R.id.et_wifi_addr);
            final EditText etName = addrView.findViewById(R.id.et_wifi_name);
            final String wifiName = sharedPreferences.getString(DIALOG_WIFI_NAME, null);
            String wifiAddr = sharedPreferences.getString(DIALOG_WIFI_ADDR, null);
            if (wifiName != null) {
                etName.setText(wifiName);
            }
            if (wifiAddr != null) {
                etAddr.setText(wifiAddr);
            }
            // Posting the keyboard request to the view's queue delays it until after the dialog
            // below has been shown.
            etName.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager systemService = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (systemService != null) {
                        systemService.showSoftInput(etName, 0);
                    }
                }
            });
            // The positive button gets no listener here. One is set on the button after show(),
            // which replaces the dialog's own handler that would dismiss it on every click, so the
            // dialog stays open until valid input calls dismiss.
            final AlertDialog alertDialog = inputDialog.setTitle(R.string.input_ip_addr)
                    .setView(addrView)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.cancel, null).create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                String ipRegex = "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))";
                // Matches port numbers from 0 to 65535 in bands: up to four digits with an
                // optional leading 1 to 5, then 60000 to 64999, 65000 to 65499, 65500 to 65529 and
                // 65530 to 65535. For example 9100 passes and 65536 fails every band.
                String portRegex = "[1-5]?\\d{1,4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5]";

                @Override
                public void onClick(View v) {
                    //name check
                    String name = etName.getText().toString();
                    View errorView = null;
                    // Both fields are checked before deciding, so each bad field gets its error
                    // mark at once; errorView keeps the first bad one, the name before the
                    // address, for focusing.
                    boolean addrPassed = true, nameNotError = true;
                    if (name.length() == 0) {
                        etName.setError(getString(R.string.input_not_null));
                        errorView = etName;
                        nameNotError = false;
                    }
                    //addr check
                    String addrText = etAddr.getText().toString();
                    String[] split = addrText.split(":");
                    if (!split[0].matches(ipRegex) || split.length == 2 && !split[1].matches(portRegex)) {
                        etAddr.setError(getString(R.string.ip_addr_error));
                        if (errorView == null) {
                            errorView = etAddr;
                        }
                        addrPassed = false;
                    }
                    // The port defaults to 8023. A custom port is taken only from exactly
                    // "ip:port", and only a number from 0 to 65535 passes the check above; input
                    // with more colons keeps 8023.
                    String port = "8023";
                    if (split.length == 2) {
                        port = split[1];
                    }
                    //save
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    // Saved before the validity check, so even rejected input is put back into the
                    // fields the next time the dialog opens.
                    edit.putString(DIALOG_WIFI_NAME, name);
                    edit.putString(DIALOG_WIFI_ADDR, etAddr.getText().toString());
                    edit.apply();
                    //final single check
                    if (nameNotError && addrPassed) {
                        Logger.i(TAG, "onClick: " + name + ":" + split[0] + ":" + port);
                        connect(name + "\n" + split[0] + ":" + port);
                        alertDialog.dismiss();
                    } else {
                        errorView.requestFocus();
                    }
                }
            });
        } else {//usb
            // The USB list shows each attached device's product name above its device name;
            // connect later looks the device up again by that second line.
            HashMap<String, UsbDevice> devices = UsbUtils.getDevices(this);
            int i = 0;
            String[] strings = new String[devices.size()];
            for (UsbDevice device : devices.values()) {
                strings[i++] = device.getProductName() + "\n" + device.getDeviceName();
            }
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
            arrayAdapter.addAll(strings);
            new ListDialog<String>()
                    .setAdapter(arrayAdapter)
                    .setTitle(R.string.dialog_usb)
                    .setItemClickListener(new ListDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position, Adapter adapter) {
                            Logger.i(TAG, "onClick: " + adapter.getItem(position));
                            connect((String) adapter.getItem(position));
                            dialog.dismiss();
                        }
                    })
                    .setAdjust(true)
                    .setNegativeButtonText(R.string.cancel)
                    .show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * connect方法
     *
     * @param data 从对话框获取的数据，用于连接
     */
    private void connect(final String data) {
        // The transport is read on the UI thread when connect is called, so changing the spinner
        // while the job waits in the queue does not change which branch runs.
        final int type = spPrinterType.getSelectedItemPosition();
        //已有连接时先断开
        if (connection != null) {
            // The disconnect is queued on the same single-thread executor just before the connect
            // job, so it finishes, including its Wi-Fi wait, before the new connection is built.
            DSDisconnect(null);
        }
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // This message comes from the job itself, so it replaces whatever the queued
                // disconnect reported just before.
                showLink(getString(R.string.connecting));
                // split[0] is the display name and split[1] the address: a Bluetooth hardware
                // address, ip:port for Wi-Fi, or the USB device name.
                final String[] split = data.split("\n");
                if (type == BLUETOOTH) {
                    BluetoothDevice bluetoothDevice = BluetoothUtils.getBluetoothDevice(split[1]);
                    connection = new BluetoothConnection(bluetoothDevice, true);
                    // On success the name and address are stored for DSConnectLast, shown as the
                    // current printer and reported in both the link line and a toast; on failure
                    // only the two messages are shown.
                    if (connection.connect()) {
                        saveConnection(split[0], split[1]);
                        showConnection(split[0], split[1]);
                        showLink(getString(R.string.connected, split[0]));
                        showToast(getString(R.string.connected, split[0]));
                    } else {
                        showLink(getString(R.string.connect_failed, split[0]));
                        showToast(getString(R.string.connect_failed, split[0]));
                    }
                } else if (type == WIFI) {
                    // The address part is split again into IP and port; on every path shown it
                    // carries a port, since the Wi-Fi dialog adds 8023 when none is typed and
                    // saveConnection stores ip:port.
                    String[] ipPort = split[1].split(":");
                    connection = new WifiConnection(ipPort[0], Integer.parseInt(ipPort[1]), 5000, true);
                    if (connection.connect()) {
                        saveConnection(split[0], ipPort[0] + ":" + ipPort[1]);
                        showConnection(split[0], ipPort[0] + ":" + ipPort[1]);
                        showLink(getString(R.string.connected, split[0]));
                        showToast(getString(R.string.connected, split[0]));
                    } else {
                        showLink(getString(R.string.connect_failed, split[0]));
                        showToast(getString(R.string.connect_failed, split[0]));
                    }
                } else {
                    // The device is looked up afresh by name, so a device unplugged since the list
                    // was shown yields null and nothing further happens; the link line keeps the
                    // connecting message.
                    UsbDevice usbDevice = UsbUtils.getDevices(MainActivity.this).get(split[1]);
                    if (usbDevice != null) {
                        // The connection is built inside the callback rather than in this job, so
                        // when it is assigned depends on when UsbUtils calls back.
                        UsbUtils.requestPermission(MainActivity.this, usbDevice, new UsbUtils.UsbCallback() {
                            @Override
                            public void result(UsbDevice usbDevice, boolean permission) {
                                connection = new UsbConnection(MainActivity.this, usbDevice);
                                if (connection.connect()) {
                                    saveConnection(split[0], split[1]);
                                    showConnection(split[0], split[1]);
                                    showLink(getString(R.string.connected, split[0]));
                                    showToast(getString(R.string.connected, split[0]));
                                } else {
                                    showLink(getString(R.string.connect_failed, split[0]));
                                    showToast(getString(R.string.connect_failed, split[0]));
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * @param name 打印机的名称
     * @param addr 打印机的地址
     */
    private void saveConnection(final String name, final String addr) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // The paper width in inches is the first character of the selected paper_size entry, so an
        // entry starting with "4" gives 4 inches. Only a single leading digit is read, which means
        // every entry must start with its width as one digit.
        int width = Integer.parseInt(getResources().getStringArray(R.array.paper_size)[spPaperSize.getSelectedItemPosition()].substring(0, 1));
        // paperWidthInch and the stored "mode" are updated together here, on a successful connect
        // only, so the width sticks to the last printer that actually connected.
        edit.putInt(MODE, paperWidthInch = width);
        // The transport and paper size positions are saved alongside name and address so
        // DSConnectLast can restore both spinners before reconnecting.
        edit.putInt(LAST_PRINTER_TYPE, spPrinterType.getSelectedItemPosition());
        edit.putInt(LAST_PAPER_SIZE_INDEX, spPaperSize.getSelectedItemPosition());
        edit.putString(LAST_NAME, name);
        edit.putString(LAST_ADDR, addr);
        edit.apply();
        // saveConnection runs inside an executor job, so the labels are updated through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastName.setText(name);
                lastAddr.setText(addr);
            }
        });
    }

    /**
     * @param name 要显示在界面上的连接信息
     * @param addr 要显示在界面上的连接信息
     */
    private void showConnection(final String name, final String addr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                curName.setText(name);
                curAddr.setText(addr);
            }
        });
    }

    /**
     * 连接到上一次连接过的打印机
     *
     * @param view 界面上的连接到上一次打印机的按钮
     */
    public void DSConnectLast(View view) {
        // -1 for either position means no connection has succeeded yet, since saveConnection
        // writes both together.
        int last_printer_type = sharedPreferences.getInt(LAST_PRINTER_TYPE, -1);
        int last_paper_size_index = sharedPreferences.getInt(LAST_PAPER_SIZE_INDEX, -1);
        if (last_printer_type < 0 || last_paper_size_index < 0) {
            showLink(getString(R.string.no_connection_record));
            return;
        }
        // The width stored at the last successful connect is restored before connecting;
        // saveConnection overwrites it from the paper size spinner if the connect succeeds.
        paperWidthInch = sharedPreferences.getInt(MODE, INCH_4);
        // Both spinners are set before connect, because connect reads the transport from
        // spPrinterType and saveConnection reads the width from spPaperSize;
        // getSelectedItemPosition reports the new position right after setSelection.
        spPaperSize.setSelection(last_paper_size_index);
        spPrinterType.setSelection(last_printer_type);
        String last_name = sharedPreferences.getString(LAST_NAME, "");
        String last_addr = sharedPreferences.getString(LAST_ADDR, "");
        // An empty name or address means the record is incomplete, so no connect is tried.
        if (last_name.isEmpty() || last_addr.isEmpty()) {
            showLink(getString(R.string.last_connection_record_error));
        } else {
            // The stored address has the same form the dialogs produce (hardware address, ip:port
            // or USB device name), so connect splits it as usual.
            connect(last_name + "\n" + last_addr);
        }
    }

    /**
     * 断开连接的方法
     *
     * @param view 界面断开连接按钮
     */
    public void DSDisconnect(View view) {
        // Running on the executor orders the disconnect after any job already queued, such as a
        // print still sending to the old connection.
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (connection != null) {
                    connection.disconnect();
                    // For Wi-Fi the job sleeps three seconds after disconnect before clearing the
                    // field; since the executor has one thread, every job queued behind it waits
                    // as well.
                    if (connection instanceof WifiConnection) {
                        showLink(getString(R.string.disconnecting));
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            Logger.e(TAG, e);
                        }
                    }
                    connection = null;
                    // The message names the printer saved by the last successful connect, which is
                    // not the one just closed if a later connect failed.
                    showLink(getString(R.string.disconnected, sharedPreferences.getString(LAST_NAME, "")));
                } else {
                    showLink(getString(R.string.disconnected, ""));
                }
                // The current-printer labels are reset in both branches.
                String s = getString(R.string.nothing);
                showConnection(s, s);
            }
        });
    }

    /**
     * 图片及文件选择器回调
     *
     * @param requestCode 请求码
     * @param resultCode  返回结果码
     * @param data        返回数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A resultCode other than RESULT_OK, such as from a cancelled picker, leaves the previous
        // path in place and shows a toast.
        switch (requestCode) {
            case REQUEST_CODE_IMAGE:
                if (resultCode == Activity.RESULT_OK)   //result OK
                {
                    // maxSelectable(1) in DSSelect_picture limits the result to one path, so only
                    // the first entry is read; the path is kept in the field, the view and
                    // preferences.
                    picPath = Matisse.obtainPathResult(data).get(0);
                    tvPicPath.setText(picPath);
                    sharedPreferences.edit().putString(PIC_PATH, picPath).apply();
                } else {
                    showToast(R.string.nothing_has_chose);
                }
                break;
            case REQUEST_FILE_CODE:
                // The file picker returns its path in the result_file_path extra; like the picture
                // path it is persisted so restoreData shows it after a restart.
                if (resultCode == Activity.RESULT_OK) {
                    //Get the file path
                    filePath = data.getStringExtra("result_file_path");
                    //Show the path in the screen
                    tvFilePath.setText(filePath);
                    sharedPreferences.edit().putString(FILE_PATH, filePath).apply();
                } else {
                    showToast(R.string.nothing_has_chose);
                }
                break;
        }
    }

    /**
     * 选择图片按钮的回调事件
     *
     * @param view 界面选择图片的按钮
     */
    public void DSSelect_picture(View view) {
        // Opens an image picker with camera capture off and one selection at most; the chosen path
        // comes back to onActivityResult under REQUEST_CODE_IMAGE.
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(false)
                .maxSelectable(1)//最大选择数量为1
                .capture(false)
                .captureStrategy(new CaptureStrategy(true, "com.fendario.demo"))
                .imageEngine(new MyGlideEngine())
                .forResult(REQUEST_CODE_IMAGE);
    }

    //第三方文件过滤器
    private Pattern fileFilter = Pattern.compile(".*\\.(txt|TXT|PDF|pdf)$");
    // fileFilter limits what the picker shows, and txtFilter and pdfFilter then choose how
    // DSPrintFile sends the file. Only all-lowercase or all-uppercase extensions match, so a path
    // ending in .Pdf matches none of them.
    private Pattern txtFilter = Pattern.compile(".*\\.(txt|TXT)$");
    private Pattern pdfFilter = Pattern.compile(".*\\.(PDF|pdf)$");

    /**
     * 搜索文件按钮的回调
     *
     * @param view 搜索文件按钮
     */
    public void DSSearchFile(View view) {
        // The chosen path comes back through onActivityResult under REQUEST_FILE_CODE.
        new MaterialFilePicker()
                .withActivity(this)
                // Set the request code
                .withRequestCode(REQUEST_FILE_CODE)
                // Set the filter to only show txt and pdf files
                .withFilter(fileFilter)
                // Start it
                .start();
    }

    /**
     * 检查是否已连接打印机，未连接时显示提示
     *
     * @return 已连接返回true
     */
    private boolean checkConnectionNotNull() {
        // Shows the warning in the status line rather than a toast and returns false, so the
        // caller stops before queuing any work.
        if (connection == null) {
            showMsg(getString(R.string.no_link_printer));
            return false;
        }
        return true;
    }

    /**
     * 获取PrintFun对象，包含wrapper.BasePrintFun的子类对象：ESCPOSPrintFun、ZPLPrintFun等
     *
     * @return BasePrintFun
     */
    private BasePrintFun getPrintFun() {
        // For ESCPOS and ZPL the cached wrapper is reused only while it wraps the very same
        // connection object, compared by reference, and is of the matching class; a reconnect
        // creates a new connection, so the next call builds a new wrapper. For any other emulation
        // a new ESCPOSPrintFun is built on every call.
        if (simulationType == WrapperConstant.SIMULATION_ESCPOS) {
            if (basePrintFun == null || basePrintFun.getConnection() != connection || !(basePrintFun instanceof ESCPOSPrintFun)) {
                basePrintFun = new ESCPOSPrintFun(connection);
            }
        } else if (simulationType == WrapperConstant.SIMULATION_ZPL) {
            if (basePrintFun == null || basePrintFun.getConnection() != connection || !(basePrintFun instanceof ZPLPrintFun)) {
                basePrintFun = new ZPLPrintFun(connection);
            }
        } else {
            basePrintFun = new ESCPOSPrintFun(connection);
        }
        return basePrintFun;
    }

    /**
     * 图片打印事件
     *
     * @param view 打印界面打印图片按钮
     */
    public void DSPrintPicture(View view) {
        // The picture path and connection are checked on the UI thread before the mode dialog
        // appears; the picture itself is decoded only later, inside the executor job.
        if (picPath.isEmpty()) {
            showToast(R.string.select_picture_first);
            return;
        }
        if (!checkConnectionNotNull()) return;
        final int threshold;
        // An empty or unparseable threshold field falls back to 195, the same value restoreData
        // uses as its default.
        if (etThreshold.length() > 0) {
            threshold = stringToInt(etThreshold, 195);
        } else {
            threshold = 195;
        }
        // The black mark switch is read now, when the button is pressed, while the black mark
        // width and height are read from preferences when the job runs.
        final boolean useBlackMarkPaper = sharedPreferences.getBoolean(USE_BLACK_MARK_PAPER, false);
        // Item 0, Ordered Dither, prints with MODE_BAYER and item 1, Threshold Print, with
        // MODE_THRESHOLD; the threshold goes to setGrayscale in both cases.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_title_print_mode))
                .setItems(new String[]{"Ordered Dither", "Threshold Print"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, final int which) {
                                SINGLE_EXECUTOR.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Decoding happens inside the executor job, off the UI
                                        // thread.
                                        Bitmap bitmap = BitmapFactory.decodeFile(picPath);
                                        // A picture deleted or unreadable since it was picked is
                                        // asked for again.
                                        if (bitmap == null) {
                                            showToast(R.string.select_picture_first);
                                            return;
                                        }
                                        // The paper width is set before scaleBitmap in the chain,
                                        // and the bitmap is placed at 0, 0. Black mark paper
                                        // defaults to 8.5 by 11 inches when no size is saved.
                                        getPrintFun().bitmap(bitmap)
                                                .setCopies(copies)
                                                .setGrayscale(threshold)
                                                .setBlackMarkPaperWidthInch(sharedPreferences.getFloat(BLACK_MARK_PAPER_WIDTH, 8.5f))
                                                .setBlackMarkPaperHeightInch(sharedPreferences.getFloat(BLACK_MARK_PAPER_HEIGHT, 11f))
                                                .setBlackMark(useBlackMarkPaper)
                                                .setPaperWidthInch(paperWidthInch)
                                                .scaleBitmap()
                                                .printBitmap(0f, 0f, which == 0 ? MODE_BAYER : MODE_THRESHOLD, false)
                                                .result(new Result.Callback() {
                                                    @Override
                                                    public void result(Result result) {
                                                        // The status line shows success or failure plus the
                                                        // job's start and end times as formatted by sdf.
                                                        showMsg(getString(R.string.print_r, result.ok() ? getString(R.string.success) : getString(R.string.failure), sdf.format(result.getTimeStamp().getStart()), sdf.format(result.getTimeStamp().getEnd())));
                                                    }
                                                });
                                    }
                                });
                            }
                        })
                .show();
    }

    /**
     * 打印文件的点击事件
     *
     * @param view 单击打印界面打印文件按钮
     */
    public void DSPrintFile(View view) {
        if (!checkConnectionNotNull()) return;
        // A file deleted since it was picked is asked for again.
        if (filePath.isEmpty() || !new File(filePath).exists()) {
            showToast(R.string.select_file_first);
            return;
        }
        // A PDF path goes through the same mode dialog and settings as a picture, without the
        // scaling step, while a text path is sent as it is; a path matching neither pattern does
        // nothing.
        if (pdfFilter.matcher(filePath).matches()) {
            final int threshold;
            if (etThreshold.length() > 0) {
                threshold = stringToInt(etThreshold, 195);
            } else {
                threshold = 195;
            }
            final boolean useBlackMarkPaper = sharedPreferences.getBoolean(USE_BLACK_MARK_PAPER, false);
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_title_print_mode))
                    .setItems(new String[]{"Ordered Dither", "Threshold Print"},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, final int which) {
                                    SINGLE_EXECUTOR.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The PDF is passed by its path and placed at 0, 0,
                                            // with the dither mode taken from the chosen item.
                                            getPrintFun().pdf(filePath)
                                                    .setCopies(copies)
                                                    .setGrayscale(threshold)
                                                    .setBlackMarkPaperWidthInch(sharedPreferences.getFloat(BLACK_MARK_PAPER_WIDTH, 8.5f))
                                                    .setBlackMarkPaperHeightInch(sharedPreferences.getFloat(BLACK_MARK_PAPER_HEIGHT, 11f))
                                                    .setBlackMark(useBlackMarkPaper)
                                                    .setPaperWidthInch(paperWidthInch)
                                                    .printPDF(0f, 0f, which == 0 ? MODE_BAYER : MODE_THRESHOLD)
                                                    .result(new Result.Callback() {
                                                        @Override
                                                        public void result(Result result) {
                                                            showMsg(getString(R.string.print_r, result.ok() ? getString(R.string.success) : getString(R.string.failure), sdf.format(result.getTimeStamp().getStart()), sdf.format(result.getTimeStamp().getEnd())));
                                                        }
                                                    });
                                        }
                                    });
                                }
                            })
                    .show();
        } else if (txtFilter.matcher(filePath).matches()) {
            SINGLE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // Text files go through sendFile with only the copy count set; no paper width
                    // or position is passed.
                    getPrintFun().setCopies(copies).sendFile(filePath).result(new Result.Callback() {
                        @Override
                        public void result(Result result) {
                            showMsg(getString(R.string.print_r, result.ok() ? getString(R.string.success) : getString(R.string.failure), sdf.format(result.getTimeStamp().getStart()), sdf.format(result.getTimeStamp().getEnd())));
                        }
                    });
                }
            });
        }
    }

    //黑标纸设置
    public void blackMarkSetting(View view) {
        View v = LayoutInflater.from(this).inflate(R.layout.layout_black_mark_paper, null);
        final EditText etWidth = v.findViewById(R.id.et_black_mark_paper_width);
        final EditText etHeight = v.findViewById(R.id.et_black_mark_paper_height);
        final Switch switchBlackMark = v.findViewById(R.id.switch_black_mark_paper);
        // Defaults of 8.5 by 11 inches apply until other values are saved; DSPrintPicture and
        // DSPrintFile use the same defaults.
        float blackMarkPaperWidth = sharedPreferences.getFloat(BLACK_MARK_PAPER_WIDTH, 8.5f);
        float blackMarkPaperHeight = sharedPreferences.getFloat(BLACK_MARK_PAPER_HEIGHT, 11f);
        switchBlackMark.setChecked(sharedPreferences.getBoolean(USE_BLACK_MARK_PAPER, false));
        // String.valueOf shows floats with a decimal point, so a stored 11 appears as 11.0.
        etWidth.setText(String.valueOf(blackMarkPaperWidth));
        etHeight.setText(String.valueOf(blackMarkPaperHeight));
        new AlertDialog.Builder(this)
                .setTitle(R.string.black_mark_setting)
                .setView(v)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both fields must be non-empty to save. Otherwise nothing is stored,
                        // including the switch state. An unparseable field keeps its saved value.
                        if (etWidth.length() > 0 && etHeight.length() > 0) {
                            float width = stringToFloat(etWidth, blackMarkPaperWidth);
                            float height = stringToFloat(etHeight, blackMarkPaperHeight);
                            sharedPreferences.edit()
                                    .putFloat(BLACK_MARK_PAPER_WIDTH, width)
                                    .putFloat(BLACK_MARK_PAPER_HEIGHT, height)
                                    .putBoolean(USE_BLACK_MARK_PAPER, switchBlackMark.isChecked()).apply();
                        } else {
                            showMsg("Width and height cannot be 0");
                        }
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * 显示当前库版本
     *
     * @param view 显示版本按钮
     */
    public void DSShowVersion(View view) {
        // ESCPOS.getJarVersion supplies the library version, and the app part is fixed text.
        showToast("Jar:" + ESCPOS.getJarVersion() + "\r\nAPK:2.5.4.5160");
    }

    /**
     * 按当前纸宽发送内置的样例数据进行打印
     *
     * @param view 打印样例按钮
     */
    public void DSPrintExample(View view) {
        // The raw resource is opened on the UI thread so the width check can choose the sample
        // before anything is queued.
        final InputStream dataStream;
        // Widths 5 and 4 both send the inch4 sample. Any width other than 8, 5, 4 or 3, including
        // the -1 set in onDestroy, stops here with a prompt.
        if (INCH_8 == paperWidthInch) {
            dataStream = getResources().openRawResource(R.raw.inch8);
        } else if (INCH_5 == paperWidthInch) {
            dataStream = getResources().openRawResource(R.raw.inch4);
        } else if (INCH_4 == paperWidthInch) {
            dataStream = getResources().openRawResource(R.raw.inch4);
        } else if (INCH_3 == paperWidthInch) {
            dataStream = getResources().openRawResource(R.raw.inch3);
        } else {
            showToast(R.string.select_print_model);
            return;
        }
        if (!checkConnectionNotNull()) {
            // The stream is closed here because no job will take it over; otherwise the job closes
            // it in its finally block.
            IOUtils.closeQuietly(dataStream);
            return;
        }
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // result stays null when copies is 0 or negative, because the loop body never
                // runs, and that case ends in the result is null message.
                Result result = null;
                // The sample is sent in chunks of up to 4096 bytes: a 10000-byte sample goes out
                // as 4096, 4096 and 1808 bytes per copy, so two copies make six printData calls.
                byte[] buffer = new byte[4096];
                int len;
                try {
                    // A failed chunk also stops the copies still to come, so its failure is shown.
                    for (int i = 0; i < copies && (result == null || result.ok()); i++) {
                        // mark, with the bytes still available as its limit, and the reset after
                        // each pass rewind the stream so the next copy rereads it from the start;
                        // this relies on the raw resource stream supporting mark and reset.
                        dataStream.mark(dataStream.available());
                        while ((len = dataStream.read(buffer)) > 0) {
                            // Copies are driven by the outer loop, so the wrapper gets
                            // setCopies(0) for each chunk instead of the user's count.
                            result = getPrintFun().setCopies(0).printData(buffer, len);
                            if (!result.ok()) {
                                break;
                            }
                        }
                        dataStream.reset();
                    }
                    if (result != null) {
                        showMsg(getString(R.string.print_r, result.ok() ? getString(R.string.success) : getString(R.string.failure), sdf.format(result.getTimeStamp().getStart()), sdf.format(result.getTimeStamp().getEnd())));
                    } else {
                        showMsg("result is null");
                    }
                } catch (IOException e) {
                    // An IOException is only logged, so the status line keeps its earlier text.
                    Logger.e(TAG, e);
                } finally {
                    IOUtils.closeQuietly(dataStream);
                }
            }
        });
    }

    // Font flags shown and edited in textSetting; restoreData loads them from preferences and the
    // dialog saves them back on every tap.
    private boolean isUnderline = false;
    private boolean isDoubleWidth = false;
    private boolean isDoubleHeight = false;
    private boolean isBold = false;

    /**
     * 样式设置事件的弹窗绑定
     *
     * @param view 样式弹窗触发按钮
     */
    public void textSetting(View view) {
        // The checked states passed in follow the item order of text_choice as handled by the
        // switch below: underline, double width, double height, bold.
        if (!checkConnectionNotNull()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setting_text);
        builder.setMultiChoiceItems(R.array.text_choice, new boolean[]{isUnderline, isDoubleWidth, isDoubleHeight, isBold}, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface di, int which, boolean isChecked) {
                switch (which) {
                    case 0:
                        isUnderline = isChecked;
                        break;
                    case 1:
                        isDoubleWidth = isChecked;
                        break;
                    case 2:
                        isDoubleHeight = isChecked;
                        break;
                    case 3:
                        isBold = isChecked;
                        break;
                }
                // All four flags are written on every tap, so they stay saved even if the dialog
                // is then cancelled and nothing is sent.
                sharedPreferences.edit()
                        .putBoolean(UNDERLINE, isUnderline)
                        .putBoolean(DOUBLE_WIDTH, isDoubleWidth)
                        .putBoolean(DOUBLE_HEIGHT, isDoubleHeight)
                        .putBoolean(BOLD, isBold).apply();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SINGLE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // FontSetting takes the flags in a different order from the dialog: double
                        // width, double height, underline, bold.
                        getPrintFun().fontSetting(new FontSetting(isDoubleWidth, isDoubleHeight, isUnderline, isBold))
                                .result(new Result.Callback() {
                                    @Override
                                    public void result(Result result) {
                                        showMsg(getString(R.string.setting_result, result.ok() ? getString(R.string.success) : getString(R.string.failure)));
                                    }
                                });
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * 打印水平线的事件回调，位置为（x，y），参数hl、hb取自对应输入框
     *
     * @param view 打印水平线触发按钮
     */
    public void DSPrintHorizontalLine(View view) {
        if (!checkConnectionNotNull()) return;
        // Empty or unparseable fields count as 0. Values are parsed on the UI thread and saved as
        // float text, so a typed 5 comes back as 5.0 in restoreData.
        final float hl = stringToFloat(etHL, 0f);
        final float hb = stringToFloat(etHB, 0f);
        final float x = stringToFloat(etX, 0f);
        final float y = stringToFloat(etY, 0f);
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                sharedPreferences.edit().putString(X, Float.toString(x))
                        .putString(Y, Float.toString(y))
                        .putString(HL, Float.toString(hl))
                        .putString(HB, Float.toString(hb)).apply();
                // Besides the picture and PDF jobs, only this method passes the paper width; the
                // text, Code 128 and QR code calls do not.
                getPrintFun().setCopies(copies)
                        .setPaperWidthInch(paperWidthInch)
                        .printHorizontalLine(hl, hb, x, y)
                        .result(new Result.Callback() {
                            @Override
                            public void result(Result result) {
                                showMsg(getString(R.string.print_result, result.ok() ? getString(R.string.success) : getString(R.string.failure)));
                            }
                        });
            }
        });
    }

    /**
     * 打印文本的点击事件回调
     *
     * @param view 打印文本触发按钮
     */
    public void printText(View view) {
        if (!checkConnectionNotNull()) return;
        final String text = etText.getText().toString();
        // An empty or unparseable justification falls back to 0, which is then saved.
        final int justification = stringToInt(etJustification, 0);
        // Margin, x and y default to 0 when empty or invalid; the text itself is sent as typed,
        // even when empty.
        final float margin = stringToFloat(etLM, 0f);
        final float x = stringToFloat(etX, 0f);
        final float y = stringToFloat(etY, 0f);
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Values are saved inside the job but were parsed before queuing, so edits made
                // while the job waits do not change what it prints.
                sharedPreferences.edit().putString(X, Float.toString(x))
                        .putString(Y, Float.toString(y))
                        .putString(TEXT, text)
                        .putString(MARGIN, Float.toString(margin))
                        .putString(JUSTIFICATION, Integer.toString(justification))
                        .apply();
                getPrintFun().setCopies(copies)
                        .printText(justification, margin, x, y, text)
                        .result(new Result.Callback() {
                            @Override
                            public void result(Result result) {
                                showMsg(getString(R.string.print_result, result.ok() ? getString(R.string.success) : getString(R.string.failure)));
                            }
                        });
            }
        });
    }

    /**
     * 打印Code128条形码的事件回调
     *
     * @param view Code128条形码触发按钮
     */
    public void printCode128(View view) {
        if (!checkConnectionNotNull()) return;
        // Empty or invalid inputs fall back to height 50, width 3 and HRI position 2, and these
        // fallbacks are what get saved, so the fields show them next time.
        final int height = stringToInt(etBarHeight, 50);
        final int width = stringToInt(etBarWidth, 3);
        final int hriPosition = stringToInt(etBarHriPosition, 2);
        final String text = etText.getText().toString();
        final float x = stringToFloat(etX, 0f);
        final float y = stringToFloat(etY, 0f);
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                sharedPreferences.edit().putString(X, Float.toString(x))
                        .putString(Y, Float.toString(y))
                        .putString(BAR_HEIGHT, Integer.toString(height))
                        .putString(BAR_WIDTH, Integer.toString(width))
                        .putString(BAR_HRI_POSITION, Integer.toString(hriPosition))
                        .putString(TEXT, text)
                        .apply();
                // The same text field feeds text, Code 128 and QR code printing, and each of them
                // saves it under TEXT.
                getPrintFun().setCopies(copies)
                        .printCode128(x, y, new Code128Setting(height, width, hriPosition, -1, -1), text)
                        .result(new Result.Callback() {
                            @Override
                            public void result(Result result) {
                                showMsg(getString(R.string.print_result, result.ok() ? getString(R.string.success) : getString(R.string.failure)));
                            }
                        });
            }
        });
    }

    /**
     * 打印QR二维码的事件回调
     *
     * @param view QR二维码触发按钮
     */
    public void printQRCode(View view) {
        if (!checkConnectionNotNull()) return;
        // Size defaults to 8 and level to 2 when empty or invalid, and the parsed values are
        // saved.
        final int size = stringToInt(etQrSize, 8);
        final int level = stringToInt(etQrLevel, 2);
        final String text = etText.getText().toString();
        final float x = stringToFloat(etX, 0f);
        final float y = stringToFloat(etY, 0f);
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                sharedPreferences.edit().putString(X, Float.toString(x))
                        .putString(Y, Float.toString(y))
                        .putString(QR_SIZE, Integer.toString(size))
                        .putString(QR_LEVEL, Integer.toString(level))
                        .putString(TEXT, text)
                        .apply();
                getPrintFun().setCopies(copies)
                        .printQRCode(x, y, new QRCodeSetting(-1, size, level), text)
                        .result(new Result.Callback() {
                            @Override
                            public void result(Result result) {
                                showMsg(getString(R.string.print_result, result.ok() ? getString(R.string.success) : getString(R.string.failure)));
                            }
                        });
            }
        });
    }

    /**
     * 仿真模式/指令生成选择弹窗
     *
     * @param view 打开指令选择弹窗按钮
     */
    public void switchEmulation(View view) {
        if (!checkConnectionNotNull()) return;
        // The chosen position is saved and later compared with the WrapperConstant SIMULATION_
        // values, so the list order and those values have to agree.
        final String[] strings = new String[]{"ESCPOS", "ZPL", "PDF", "Image"};
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.switch_emulation))
                .setSingleChoiceItems(strings, sharedPreferences.getInt(SIMULATION_INDEX, 0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each tap is saved at once, so Cancel still leaves the tapped position in
                        // SIMULATION_INDEX, which directSendFile reads; no switch command is sent
                        // in that case.
                        sharedPreferences.edit().putInt(SIMULATION_INDEX, which).apply();
                    }
                })
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK reads the position back from preferences rather than from the dialog
                        // and captures it before queuing.
                        final int index = sharedPreferences.getInt(SIMULATION_INDEX, 0);
                        SINGLE_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                switch (index) {
                                    case WrapperConstant.SIMULATION_ESCPOS:
                                        // getPrintFun still sees the old simulationType here, so
                                        // the switch command goes through the wrapper of the
                                        // current emulation; simulationType changes only in the
                                        // callback.
                                        getPrintFun().switchToESCPOS().result(new Result.Callback() {
                                            @Override
                                            public void result(Result result) {
                                                simulationType = WrapperConstant.SIMULATION_ESCPOS;
                                                showMsg(String.format("Switch to ESCPOS %s", result.ok() ? "success" : "failure"));
                                            }
                                        });
                                        break;
                                    case WrapperConstant.SIMULATION_ZPL:
                                        getPrintFun().switchToZPL().result(new Result.Callback() {
                                            @Override
                                            public void result(Result result) {
                                                simulationType = WrapperConstant.SIMULATION_ZPL;
                                                showMsg(String.format("Switch to ZPL %s", result.ok() ? "success" : "failure"));
                                            }
                                        });
                                        break;
                                    case WrapperConstant.SIMULATION_PDF:
                                        // simulationType is not changed for PDF or Image, so
                                        // getPrintFun keeps building the wrapper for its earlier
                                        // value.
                                        getPrintFun().switchToPDF().result(new Result.Callback() {
                                            @Override
                                            public void result(Result result) {
                                                showMsg(String.format("Switch to PDF %s", result.ok() ? "success" : "failure"));
                                            }
                                        });
                                        break;
                                    case WrapperConstant.SIMULATION_IMG:
                                        getPrintFun().switchToIMG().result(new Result.Callback() {
                                            @Override
                                            public void result(Result result) {
                                                showMsg(String.format("Switch to Image %s", result.ok() ? "success" : "failure"));
                                            }
                                        });
                                        break;
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * 拓展内容，直接发送数据
     *
     * @param view 直接发送数据触发按钮
     */
    public void directSendFile(View view) {
        if (!checkConnectionNotNull()) return;
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The emulation is taken from the saved SIMULATION_INDEX, not from simulationType,
                // so it follows the last position tapped in switchEmulation.
                int simulationIndex = sharedPreferences.getInt(SIMULATION_INDEX, 0);
                String data;
                // In PDF mode the chosen file must end in pdf or PDF, in Image mode a picture path
                // must be set, and in any other mode nothing is sent.
                if (simulationIndex == WrapperConstant.SIMULATION_PDF) {
                    if (!pdfFilter.matcher(filePath).matches()) {
                        showMsg("This file format is not supported");
                        return;
                    } else {
                        data = filePath;
                    }
                } else if (simulationIndex == WrapperConstant.SIMULATION_IMG) {
                    if (picPath == null || picPath.isEmpty()) {
                        showMsg("Please select a picture first");
                        return;
                    } else {
                        data = picPath;
                    }
                } else {
                    showMsg("please click \"" + getString(R.string.switch_emulation) + "\" button to select PDF or IMG simulation");
                    return;
                }
                showMsg("Start processing data");
                // The path is handed to sendFile as is, through the wrapper getPrintFun picks for
                // the current simulationType.
                getPrintFun().setCopies(copies).sendFile(data).result(new Result.Callback() {
                    @Override
                    public void result(Result result) {
                        showMsg(getString(R.string.print_result, result.ok() ? getString(R.string.success) : getString(R.string.failure)));
                    }
                });
            }
        });
    }

    // 通用方法
    private float stringToFloat(EditText editText, float defaultValue) {
        String text = editText.getText().toString();
        // Empty text returns the default without logging; only text that fails to parse is logged,
        // so 1,5 gives the default after a log entry.
        if (text.length() == 0) return defaultValue;
        try {
            return Float.parseFloat(text);
        } catch (Exception e) {
            Logger.e(TAG, e);
            return defaultValue;
        }
    }

    // Same contract as stringToFloat for ints: 12.5, or a value beyond the int range such as
    // 3000000000, fails to parse and gives the default.
    private int stringToInt(EditText editText, int defaultValue) {
        String text = editText.getText().toString();
        if (text.length() == 0) return defaultValue;
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            Logger.e(TAG, e);
            return defaultValue;
        }
    }

    // Posts to the UI thread, so executor jobs and result callbacks can call it from any thread;
    // showMsg writes the status line, showLink the connection line.
    private void showMsg(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvState.setText(msg);
            }
        });
    }

    private void showLink(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvLink.setText(msg);
            }
        });
    }

    // Two overloads, one for literal text and one for a string resource id, both posting the toast
    // to the UI thread.
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showToast(final int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, id, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 类
    private class PrinterTypeOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * Persists the transport choice so restoreData reselects it; it does not disconnect or
         * change the current connection.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            sharedPreferences.edit().putInt(PRINTER_TYPE, position).apply();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    // Keeps the copies field, the volatile copies value and PRINT_COPIES in step.
    private class CopiesTextWatcher implements TextWatcher {

        private TextView et_copies;

        private CopiesTextWatcher(TextView et_copies) {
            this.et_copies = et_copies;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is ignored, so clearing the field keeps the last count until a new number
            // is typed.
            if (s.length() > 0) {
                try {
                    // Any int is accepted, including 0 and negative numbers; DSPrintExample then
                    // sends nothing for those.
                    copies = Integer.parseInt(s.toString());
                    sharedPreferences.edit().putInt(PRINT_COPIES, copies).apply();
                } catch (Exception e) {
                    Logger.e(TAG, e);
                    // Text that is not an int, such as a lone minus sign or 3000000000, is
                    // replaced with the last good count; that setText runs this method again with
                    // valid text.
                    showMsg("copies must be between -2147483648 and 2147483647");
                    et_copies.setText(Integer.toString(copies));
                }
            }
        }
    }

    private class PaperSizeOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Stores only the position; the width in inches is taken from this spinner at the next
            // successful connect, not now.
            sharedPreferences.edit().putInt(PAPER_SIZE_INDEX, position).apply();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    // Saves the raw threshold text on each change without parsing it, so text that is not a number
    // is stored and turns into 195 at print time.
    private class ThresholdTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                // Empty text is not saved, so clearing the field keeps the previous value in
                // preferences for the next restoreData.
                sharedPreferences.edit().putString(THRESHOLD, s.toString()).apply();
            }
        }
    }

    // XML绑定
    Spinner spPrinterType;
    // All these views are bound in init and must be set before restoreData or any click handler
    // runs.
    Spinner spPaperSize;
    private EditText etX, etY, etBarHeight, etBarWidth, etText, etQrSize, etQrLevel, etBarHriPosition;
    private EditText etHL, etHB, etLM, etJustification, etThreshold;
    TextView lastName, lastAddr, curName, curAddr;
    private TextView tvPicPath, tvFilePath, tvState, tvLink;
}
