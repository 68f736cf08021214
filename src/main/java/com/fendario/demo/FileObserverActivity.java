/*
 * Hosts the settings screen for a folder-watching print service and starts or stops that service.
 * Every control reads its starting value from the SharedPreferences store named SP_NAME and writes
 * changes straight back, so the service and this screen share those keys. The service reports its
 * state through an integer ERROR_CODE extra, and handlerError turns it into UI state. That extra
 * arrives in the launching intent, in onNewIntent, or in an ACTION_RESPONSE broadcast.
 * switchEnable keeps the settings controls and the Start button in the opposite enabled state to
 * the Stop button, so settings can only be edited while the service is stopped.
 */
package com.fendario.demo;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fendario.demo.service.FileObserverService;
import com.fendario.print.utils.BluetoothUtils;
import com.fendario.print.utils.UsbUtils;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.util.HashMap;
import java.util.Set;

import static com.fendario.demo.FileObserverConstants.*;

public class FileObserverActivity extends AppCompatActivity {
    private static final String TAG = FileObserverActivity.class.getSimpleName();
    /**
     * Requested together under request code 1 whenever a needed permission is missing. The checks
     * elsewhere only test WRITE_EXTERNAL_STORAGE and ACCESS_COARSE_LOCATION.
     */
    private static String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest
            .permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest
            .permission.ACCESS_FINE_LOCATION};

    private Button start, stop;
    private TextView folderPath, fileType, printerName;
    private Spinner printerType;
    private Spinner imgPrintMode;
    /**
     * Views that switchEnable enables and disables as one group. Start and Stop are handled
     * separately because their state runs opposite to each other.
     */
    private int[] ids = new int[]{R.id.bt_select_folder, R.id.bt_file_type, R.id.bt_printer, R
            .id.auto_start, R.id.auto_reconnect, R.id.delete_file, R.id.printer_type, R.id
            .spinner_paper_size, R.id.img_print_mode, R.id.send_files_directly, R.id
            .simulation_type, R.id.switch_black_mark_paper, R.id.et_black_mark_paper_width, R.id.et_black_mark_paper_height};
    /**
     * Labels from the file_type array, indexed by the int stored under FILE_TYPE and by the choice
     * index of the file-type dialog.
     */
    private String[] arrayFileType;
    private SharedPreferences sharedPreferences;

    /**
     * Saves the float typed into an EditText under the preference key given to the constructor. It
     * is used for the black-mark paper width and height fields.
     */
    class TypeTextWatcher implements TextWatcher {

        private String key;

        public TypeTextWatcher(String k) {
            key = k;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is skipped, so clearing a field keeps the last stored value instead of
            // writing zero. Text that does not parse as a float is also skipped.
            if (s.length() > 0) {
                try {
                    sharedPreferences.edit().putFloat(key, Float.parseFloat(s.toString())).apply();
                } catch (NumberFormatException e) {
                    // incomplete input such as "." is not saved
                }
            }
        }
    }

    /**
     * Receives ACTION_RESPONSE broadcasts and passes their ERROR_CODE extra to handlerError. A
     * missing extra becomes -1, which matches no case and so changes nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int errorCode = intent.getIntExtra(ERROR_CODE, -1);
            handlerError(errorCode);
        }
    };

    /**
     * Maps a service status code onto the UI. ERR_OK means the service is running, so the controls
     * are locked. The other known codes unlock the controls, and any other value, including the -1
     * default, is ignored.
     */
    private void handlerError(int errorCode) {
        switch (errorCode) {
            case FileObserverConstants.ERR_OK:
                Logger.i(TAG, "ERR_OK");
                switchEnable(true);
                break;
            case FileObserverConstants.ERR_NO_PERMISSION:
                Logger.i(TAG, "No Permission");
                Toast.makeText(FileObserverActivity.this, "NO Permission", Toast
                        .LENGTH_LONG).show();
                switchEnable(false);
                // Permissions are asked for again only when one of the two checked permissions is
                // still denied. The request covers all four entries in PERMISSIONS.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                        ActivityCompat.checkSelfPermission(this, Manifest.permission
                                .ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                }
                break;
            case FileObserverConstants.ERR_PARA:
                Logger.i(TAG, "No folder or printer selected");
                Toast.makeText(FileObserverActivity.this, "No folder or printer selected", Toast
                        .LENGTH_LONG).show();
                switchEnable(false);
                break;
            case FileObserverConstants.ERR_STOP:
                Logger.i(TAG, "ERR_STOP");
                switchEnable(false);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A status carried by a new intent to an existing instance is handled the same way as one
        // from the launch intent.
        int errorCode = intent.getIntExtra(ERROR_CODE, -1);
        handlerError(errorCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_observer);
        // The receiver is registered before ACTION_ACTIVE is broadcast, so it is already listening
        // for any ACTION_RESPONSE that follows.
        IntentFilter filter = new IntentFilter(ACTION_RESPONSE);
        registerReceiver(receiver, filter);
        sendBroadcast(new Intent(ACTION_ACTIVE));
        TextView goToSetting = findViewById(R.id.tv_go_to_auto_start_setting);
        goToSetting.append(getString(R.string.go_to_setting_1));
        String str = getString(R.string.go_to_setting_2);
        SpannableString spString = new SpannableString(str);
        // The clickable span covers the whole of the middle string, and LinkMovementMethod below
        // is what makes the span respond to taps.
        spString.setSpan(new MyClickableSpan(this), 0, str.length(), Spanned
                .SPAN_INCLUSIVE_EXCLUSIVE);
        goToSetting.append(spString);
        goToSetting.append(getString(R.string.go_to_setting_3));
        goToSetting.setMovementMethod(LinkMovementMethod.getInstance());

        start = findViewById(R.id.bt_start);
        stop = findViewById(R.id.bt_stop);

        Resources resources = getResources();
        arrayFileType = resources.getStringArray(R.array.file_type);

        sharedPreferences = getSharedPreferences(FileObserverConstants.SP_NAME, MODE_PRIVATE);
        folderPath = findViewById(R.id.tv_folder_path);
        // With no stored path, getString returns null and the TextView shows empty text.
        // startService treats that empty text as no folder chosen.
        folderPath.setText(sharedPreferences.getString(FOLDER_PATH, null));
        imgPrintMode = findViewById(R.id.img_print_mode);
        // Spinners are set from preferences before their listeners are attached. A selection event
        // the spinner fires later with the same position just writes the same value back.
        imgPrintMode.setSelection(sharedPreferences.getInt(IMG_PRINT_MODE, 0));
        imgPrintMode.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sharedPreferences.edit().putInt(IMG_PRINT_MODE, position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        fileType = findViewById(R.id.tv_file_type);
        // The watcher is attached before the stored file type is written into the TextView. That
        // way showHideImgMode runs once on the initial value, which needs imgPrintMode to be
        // assigned already, as it is above.
        fileType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                showHideImgMode();
            }
        });
        // The stored index must lie within the file_type array, or this lookup throws.
        fileType.setText(arrayFileType[sharedPreferences.getInt(FILE_TYPE, 0)]);
        printerName = findViewById(R.id.tv_printer);
        printerName.setText(sharedPreferences.getString(PRINTER_NAME, null));
        printerType = findViewById(R.id.printer_type);
        printerType.setSelection(sharedPreferences.getInt(PRINTER_TYPE, 0));
        printerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sharedPreferences.edit().putInt(PRINTER_TYPE, position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Switch autoStart = findViewById(R.id.auto_start);
        autoStart.setChecked(sharedPreferences.getBoolean(IS_AUTO_START, false));
        autoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean(IS_AUTO_START, isChecked).apply();
            }
        });
        Switch autoReconnect = findViewById(R.id.auto_reconnect);
        autoReconnect.setChecked(sharedPreferences.getBoolean(IS_AUTO_RECONNECT, false));
        autoReconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean(IS_AUTO_RECONNECT, isChecked).apply();
            }
        });
        Switch deleteFile = findViewById(R.id.delete_file);
        deleteFile.setChecked(sharedPreferences.getBoolean(IS_DELETE_FILE, false));
        deleteFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean(IS_DELETE_FILE, isChecked).apply();
            }
        });
        Switch sendDirectly = findViewById(R.id.send_files_directly);
        sendDirectly.setChecked(sharedPreferences.getBoolean(SEND_FILES_DIRECTLY, false));
        sendDirectly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean(SEND_FILES_DIRECTLY, isChecked).apply();
            }
        });
        Spinner paperSize = findViewById(R.id.spinner_paper_size);
        // The default index 1 matches the default branch below, so a fresh install stores paper
        // size 4 once the first selection fires.
        paperSize.setSelection(sharedPreferences.getInt(PAPER_SIZE_INDEX, 1));
        paperSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int paperWidthInch;
                // Two values are saved: the spinner position under PAPER_SIZE_INDEX, to restore
                // the UI, and a mapped code under PAPER_SIZE. Position 0 maps to 3, 2 maps to 5, 3
                // maps to 8, and 1 or any other position maps to 4.
                switch (position) {
                    case 0:
                        paperWidthInch = Constant.INCH_3;
                        break;
                    case 3:
                        paperWidthInch = Constant.INCH_8;
                        break;
                    case 2:
                        paperWidthInch = Constant.INCH_5;
                        break;
                    default:
                        paperWidthInch = Constant.INCH_4;
                }
                sharedPreferences.edit().putInt(PAPER_SIZE, paperWidthInch).putInt(PAPER_SIZE_INDEX,
                        position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        EditText bmWidth = findViewById(R.id.et_black_mark_paper_width);
        // The fields are filled before their TypeTextWatcher is attached, so the defaults shown
        // (8.5 and 11) are not written back until the user edits them.
        bmWidth.setText(Float.toString(sharedPreferences.getFloat(BLACK_MARK_PAPER_WIDTH_FB, 8.5f)));
        bmWidth.addTextChangedListener(new TypeTextWatcher(BLACK_MARK_PAPER_WIDTH_FB));
        EditText bmHeight = findViewById(R.id.et_black_mark_paper_height);
        bmHeight.setText(Float.toString(sharedPreferences.getFloat(BLACK_MARK_PAPER_HEIGHT_FB, 11)));
        bmHeight.addTextChangedListener(new TypeTextWatcher(BLACK_MARK_PAPER_HEIGHT_FB));
        Switch switchBlackMark = findViewById(R.id.switch_black_mark_paper);
        switchBlackMark.setChecked(sharedPreferences.getBoolean(USE_BLACK_MARK_PAPER_FB, false));
        switchBlackMark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean(USE_BLACK_MARK_PAPER_FB, isChecked)
                        .apply();
            }
        });
        Spinner simulationType = findViewById(R.id.simulation_type);
        simulationType.setSelection(sharedPreferences.getInt(FileObserverConstants
                .SIMULATION_TYPE, 0));
        simulationType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sharedPreferences.edit().putInt(FileObserverConstants.SIMULATION_TYPE, position)
                        .apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // A status passed in the launching intent is applied last, after all views exist, because
        // handlerError may call switchEnable, which looks up every id in ids.
        Intent intent = getIntent();
        int errorCode = intent.getIntExtra(ERROR_CODE, -1);
        handlerError(errorCode);
    }

    /**
     * The image print mode spinner is hidden only when the shown file type equals the fifth entry
     * of the file_type array, and shown for every other label.
     */
    private void showHideImgMode() {
        String type = fileType.getText().toString();
        if (!arrayFileType[4].equals(type)) {
            imgPrintMode.setVisibility(View.VISIBLE);
        } else {
            imgPrintMode.setVisibility(View.GONE);

        }
    }

    /**
     * Opens a single-directory picker rooted at external storage. The chosen path is shown and
     * stored under FOLDER_PATH.
     */
    public void selectFolder(View view) {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.DIR_SELECT;
        properties.root = Environment.getExternalStorageDirectory();
        properties.extensions = null;
        FilePickerDialog dialog = new FilePickerDialog(this, properties);
        dialog.setTitle(R.string.select_folder);
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] folder) {
                // Cancelling or an empty selection leaves both the label and the stored path
                // unchanged.
                if (folder.length > 0) {
                    folderPath.setText(folder[0]);
                    sharedPreferences.edit().putString(FOLDER_PATH, folder[0]).apply();
                }
            }
        });
        dialog.show();
    }

    public void selectFileType(View view) {
        // The stored FILE_TYPE index preselects the current choice. Picking an item updates the
        // label, which triggers showHideImgMode through the watcher, saves the index, and closes
        // the dialog at once.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string
                .select_file_type).setSingleChoiceItems(R.array.file_type, sharedPreferences
                .getInt(FILE_TYPE, 0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fileType.setText(arrayFileType[which]);
                sharedPreferences.edit().putInt(FILE_TYPE, which).apply();
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Picks the printer according to the printer type spinner. WIFI asks for a name and an IP
     * address, BLUETOOTH lists bonded Bluetooth devices, and USB lists attached USB
     * devices. Each path stores the result under PRINTER_NAME and PRINTER_ADDR and shows the name.
     */
    public void selectPrinter(View view) {
        int selection = printerType.getSelectedItemPosition();
        if (selection == Constant.WIFI) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View addrView = getLayoutInflater().inflate(R.layout.layout_wifi_addr,
                    null, false);
            final EditText edAddr = addrView.findViewById(R.id.et_wifi_addr);
            final EditText edName = addrView.findViewById(R.id.et_wifi_name);
            // Values entered last time are saved under the DIALOG_WIFI keys even when invalid, so
            // the dialog reopens prefilled with them.
            final String name = sharedPreferences.getString(DIALOG_WIFI_NAME, null);
            final String addr = sharedPreferences.getString(DIALOG_WIFI_ADDR, null);
            if (name != null) edName.setText(name);
            if (addr != null) edAddr.setText(addr);
            // Posting to the view's queue delays the keyboard request until edName is attached to
            // the shown dialog.
            edName.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context
                            .INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(edName, 0);
                }
            });
            final AlertDialog alertDialog = builder.setTitle(R.string.input_ip_addr)
                    .setView(addrView)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.cancel, null).create();
            // Touching outside the dialog does not close it, so a half-typed address is not lost
            // by accident. Back and Cancel still close it.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            // 在show()之后设置监听能够保证点击回调后dialog不会自动消失
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new
                                                                                          View.OnClickListener() {
                                                                                              String ipRegex = "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))";
                                                                                              String portRegex = "[1-5]?\\d{1,4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5]";

                                                                                              @Override
                                                                                              public void onClick(View v) {
                                                                                                  View focusView = null;
                                                                                                  boolean cancel = false;
                                                                                                  // Both fields are validated before anything is
                                                                                                  // decided, so each bad field gets its own error
                                                                                                  // text. Focus goes to the first bad one, the name
                                                                                                  // before the address.
                                                                                                  String typedName = edName.getText().toString();
                                                                                                  if (typedName.length() == 0) {
                                                                                                      edName.setError(getString(R
                                                                                                              .string.input_not_null));
                                                                                                      focusView = edName;
                                                                                                      cancel = true;
                                                                                                  }
                                                                                                  String addrText = edAddr.getText()
                                                                                                          .toString();
                                                                                                  // Only the part before the first colon is checked
                                                                                                  // against the IP pattern. The part after it is taken
                                                                                                  // as the port when it is a number from 0 to 65535.
                                                                                                  String[] split = addrText.split(":");
                                                                                                  if (!split[0].matches(ipRegex) || split.length == 2 && !split[1].matches(portRegex)) {
                                                                                                      edAddr.setError(getString(R
                                                                                                              .string.ip_addr_error));
                                                                                                      if (focusView == null)
                                                                                                          focusView = edAddr;
                                                                                                      cancel = true;
                                                                                                  }
                                                                                                  String port;
                                                                                                  if (split.length == 2) {
                                                                                                      port = split[1];
                                                                                                  } else {
                                                                                                      port = "8023";
                                                                                                  }
                                                                                                  SharedPreferences.Editor edit =
                                                                                                          sharedPreferences.edit();
                                                                                                  edit.putString(DIALOG_WIFI_NAME,
                                                                                                          typedName);
                                                                                                  edit.putString(DIALOG_WIFI_ADDR,
                                                                                                          edAddr.getText()
                                                                                                                  .toString());
                                                                                                  // The printer is stored and the dialog closed only
                                                                                                  // when both checks pass. Otherwise the dialog stays
                                                                                                  // open on the bad field. One apply call commits the
                                                                                                  // DIALOG_WIFI keys and, on success, the printer keys
                                                                                                  // together.
                                                                                                  if (!cancel) {
                                                                                                      Logger.i(TAG, "onClick: " + typedName +
                                                                                                              ":" + split[0] + ":" + port);
                                                                                                      edit.putString(PRINTER_NAME,
                                                                                                              typedName).putString
                                                                                                              (PRINTER_ADDR, split[0] +
                                                                                                                      ":" + port);
                                                                                                      printerName.setText(typedName);
                                                                                                      alertDialog.dismiss();
                                                                                                  } else {
                                                                                                      focusView.requestFocus();
                                                                                                  }
                                                                                                  edit.apply();
                                                                                              }
                                                                                          }
            );
        } else if (selection == Constant.BLUETOOTH) {
            // With Bluetooth off, the adapter is switched on first. Once the listener reports it
            // enabled, this method runs again and takes the branch that lists devices. The view
            // argument is not read, so passing null is fine.
            if (!BluetoothUtils.isEnable()) {
                BluetoothUtils.openBluetooth(this, new BluetoothUtils.StateChangeListener() {
                    @Override
                    public void state(boolean enable) {
                        if (enable) selectPrinter(null);
                    }
                });
            } else {
                Set<BluetoothDevice> btSet = BluetoothUtils.getBondedDevices();
                // A null set is treated as Bluetooth being unavailable, which is different from an
                // empty set. An empty set still opens the dialog, just with no entries.
                if (btSet == null) {
                    Toast.makeText(this, R.string.bt_not_available, Toast.LENGTH_SHORT).show();
                } else {
                    String[] btList = new String[btSet.size()];
                    int i = 0;
                    for (BluetoothDevice device : btSet) {
                        // Each entry joins the name and the MAC address with a newline. The click
                        // handler splits on that newline to get them back as name2Addr[0] and
                        // name2Addr[1].
                        btList[i] = device.getName() + "\n" + device.getAddress();
                        i++;
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R
                            .layout.simple_list_item_1);
                    adapter.addAll(btList);
                    new ListDialog<String>().setAdapter(adapter).setTitle(R.string.dialog_bt)
                            .setItemClickListener(
                                    new ListDialog.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int position,
                                                            Adapter adapter) {
                                            Logger.i(TAG, "onClick: " +
                                                    adapter.getItem(position));
                                            String[] name2Addr = ((String) adapter.getItem
                                                    (position)).split("\n");
                                            sharedPreferences.edit().putString(PRINTER_NAME,
                                                    name2Addr[0]).putString(PRINTER_ADDR,
                                                    name2Addr[1]).apply();
                                            printerName.setText(name2Addr[0]);
                                            dialog.dismiss();
                                        }
                                    }
                            ).setAdjust(true).setNegativeButtonText(R.string.cancel).show(getSupportFragmentManager(), "dialog");
                }
            }
        } else if (selection == Constant.USB) {
            // Lists USB devices in the same "name newline id" form. The product name is shown, and
            // the device name is stored as the address.
            HashMap<String, UsbDevice> hashMap = UsbUtils.getDevices(this);
            String[] usbList = new String[hashMap.size()];
            int i = 0;
            for (UsbDevice device : hashMap.values()) {
                usbList[i] = device.getProductName() + "\n" + device.getDeviceName();
                i++;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R
                    .layout.simple_list_item_1);
            adapter.addAll(usbList);
            new ListDialog<String>().setAdapter(adapter).setTitle(R.string.dialog_usb)
                    .setItemClickListener(new ListDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position, Adapter adapter) {
                            String[] name2Addr = ((String) adapter.getItem(position)).split("\n");
                            // An entry is saved only when it splits into exactly two parts. Any
                            // other entry just closes the dialog without changing the selected
                            // printer.
                            if (name2Addr.length == 2) {
                                sharedPreferences.edit().putString(PRINTER_NAME, name2Addr[0])
                                        .putString(PRINTER_ADDR, name2Addr[1]).apply();
                                printerName.setText(name2Addr[0]);
                            }
                            dialog.dismiss();
                        }
                    }
                    ).setAdjust(true).setNegativeButtonText(R.string.cancel).show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Starts the service only when a folder and a printer are set and both checked permissions are
     * granted. Each failed check stops at the first one with a toast or a permission request. The
     * controls are locked before the start request, since the service's later status reply is what
     * confirms or reverses that state.
     */
    public void startService(View view) {
        if (TextUtils.isEmpty(folderPath.getText())) {
            Toast.makeText(this, "Folder is NULL", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(printerName.getText())) {
            Toast.makeText(this, "Please select a printer first", Toast.LENGTH_SHORT).show();
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission
                        .ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        } else {
            switchEnable(true);
            Intent startService = new Intent(FileObserverActivity.this, FileObserverService
                    .class);
            // FROM_ACTIVITY marks this start as coming from the screen rather than from another
            // launcher of the service.
            startService.putExtra(FROM_ACTIVITY, true);
            // On Android O and later, the service is started with startForegroundService on the
            // application context. Older versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplication().startForegroundService(startService);
            } else {
                getApplication().startService(startService);
            }
        }
    }

    /**
     * Unlocks the settings before asking the system to stop the service. No status reply is
     * awaited here.
     */
    public void stopService(View view) {
        switchEnable(false);
        getApplication().stopService(new Intent(FileObserverActivity.this, FileObserverService
                .class));
    }

    /**
     * true puts the screen in the running state: every view in ids and the Start button are
     * disabled and Stop is enabled. false reverses all of them. Every id must exist in the current
     * layout, or findViewById returns null and setEnabled throws.
     */
    private void switchEnable(boolean starting) {
        for (int id : ids) {
            View v = findViewById(id);
            v.setEnabled(!starting);
        }
        start.setEnabled(!starting);
        stop.setEnabled(starting);
    }
}
