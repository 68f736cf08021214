/*
 * Manages a saved list of printers. The user adds one over Bluetooth, picked from paired or
 * discovered devices, or over Wi‑Fi by typing a name and an IPv4 address, and can delete checked
 * entries from the menu. Each printer is stored as one string in the "printer_set" string set of
 * the "printers" preferences, in the form built by generateString, and the list shows only the
 * name field. A printer is saved only after a test connection succeeds; these tests run one at a
 * time on a background thread that then calls addPrinter, which saves on the UI thread, and toasts
 * post their view work to the UI thread. sp and devices are first set in a runnable posted from
 * onCreate, and every read of them depends on that having run.
 */
package com.fendario.printservice.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendario.print.connection.BluetoothConnection;
import com.fendario.print.connection.WifiConnection;
import com.fendario.print.utils.BluetoothUtils;
import com.fendario.printservice.Constant;
import com.fendario.printservice.R;
import com.fendario.printservice.fragment.BTListDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrinterActivity extends AppCompatActivity {
    private String TAG = getClass().getSimpleName();
    /**
     * A single thread runs connection tests off the UI thread, strictly one after another; it is
     * shut down in onDestroy.
     */
    private ExecutorService executorService;

    private ListView listView;
    private SharedPreferences sp;
    private ArrayAdapter<String> adapter;
    /**
     * Read from preferences by refreshList; the add and delete paths edit this set in place and
     * write it back.
     */
    private Set<String> devices;
    /**
     * Devices from the current discovery, in arrival order and matched by address, so index i
     * matches row i of the discovery list. It is cleared when each discovery starts, and 50 is
     * only the starting capacity.
     */
    private ArrayList<BluetoothDevice> arrayDevice = new ArrayList<>(50);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        executorService = Executors.newSingleThreadExecutor();
        setContentView(R.layout.printer_activity);

        adapter = new ArrayAdapter<>(this, R.layout.printer_item);
        listView = findViewById(R.id.lv_printer);
        listView.setAdapter(adapter);

        // Loading preferences and filling the list are queued on the content view, so they run on
        // the UI thread after onCreate returns.
        findViewById(R.id.fl_content).post(new Runnable() {
            @Override
            public void run() {
                sp =getApplication().getSharedPreferences(Constant.PRINTERS, Context.MODE_PRIVATE);
                refreshList();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops any discovery started from the picker dialog; executor shutdown then refuses new
        // tests but lets one already submitted finish.
        BluetoothUtils.cancelDiscoveryAndClear();
        executorService.shutdown();
        super.onDestroy();
    }

    /**
     * Reloads devices from preferences and maps each entry to its name.
     */
    protected void refreshList(){
        devices = sp.getStringSet(Constant.PRINTER_SET,new HashSet<String>());
        listView.clearChoices();

        String[] names = devices.toArray(new String[0]);
        int l = names.length;
        for (int i = 0; i < l; i++) {
            String[] strs = names[i].split(Constant.SPILT);
            names[i] = strs[1];
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With at least one entry the list replaces the "no printer" text. With none, the
                // text is shown, the list is hidden and the adapter keeps its old rows.
                if(devices.size()>0){
                    if(listView.getVisibility() == View.GONE){
                        listView.setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_no_printer).setVisibility(View.GONE);
                    }
                    adapter.clear();
                    adapter.addAll(names);
                    adapter.notifyDataSetChanged();
                }else{
                    if(listView.getVisibility() == View.VISIBLE){
                        listView.setVisibility(View.GONE);
                        findViewById(R.id.tv_no_printer).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.printer_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if(i == R.id.bluetooth){
            listView.post(new Runnable() {
                @Override
                public void run() {
                    addBTDevice();
                }
            });
            return true;
        }else if(i == R.id.wifi){
            listView.post(new Runnable() {
                @Override
                public void run() {
                    addWifiDevice();
                }
            });
            return true;
        }else if(i == R.id.action_delete){
            // Each checked position maps to a displayed name, and remove drops the first stored
            // entry whose name field is that name; the whole set is then written back.
            SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
            int l = checkedItemPositions.size();
            for (int j = 0; j < l; j++) {
                if(checkedItemPositions.valueAt(j)){
                    int key = checkedItemPositions.keyAt(j);
                    String name = adapter.getItem(key);
                    remove(devices, name);
                }
            }

            // The key is removed and committed before the edited set is put back. devices is the
            // same set instance the preferences returned, so putting it again may not register as
            // a change, and committing the removal first makes sure the new contents are written.
            SharedPreferences.Editor edit = sp.edit();
            edit.remove(Constant.PRINTER_SET);
            edit.commit();

            edit.putStringSet(Constant.PRINTER_SET, devices);
            edit.commit();

            // Re-reading also clears the checked positions, which would otherwise refer to rows
            // that have moved.
            refreshList();
            return true;
        }else if(i == R.id.setting){
            startActivity(new Intent(this,SettingActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes at most one entry: the first, in the set's iteration order, whose name field is key;
     * the break ends the search after that match.
     */
    private void remove(Set<String> set, String key){
        Iterator<String> iterator = set.iterator();
        while(iterator.hasNext()){
            String s = iterator.next();
            if(s.split(Constant.SPILT)[1].equals(key)){
                iterator.remove();
                break;
            }
        }
    }

    /** Generate save string
     *
     * @param name printer name, a # in it kept as the full-width \uFF03 since # splits the fields
     * @param address printer address
     * @param type printer type ,B means bluetooth, W means wifi
     * @return save string
     */
    protected String generateString(String name,String address,String type){
        name = name.replace(Constant.SPILT, "\uFF03");
        return (name+address).hashCode()+Constant.SPILT+name+Constant.SPILT+address+Constant.SPILT+type
                +Constant.SPILT+Constant.FENDARIO;
    }

    /**
     * Drops every saved entry whose name or address field is key, adds value, writes the set and
     * refreshes the list. It is called from the executor thread after a successful test
     * connection, and does its work on the UI thread, which owns devices and the list.
     */
    private void addPrinter(final String key,final String value){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor edit = sp.edit();
                // Uses the same clear, commit, then put order as the delete path, so that the
                // edited shared set is persisted.
                edit.remove(Constant.PRINTER_SET);
                edit.commit();
                Iterator<String> i=devices.iterator();
                while(i.hasNext()){
                    String[] fields = i.next().split(Constant.SPILT);
                    if(fields[1].equals(key.replace(Constant.SPILT, "\uFF03")) || fields[2].equals(key)){
                        i.remove();
                    }
                }

                devices.add(value);
                edit.putStringSet(Constant.PRINTER_SET, devices);
                edit.commit();

                refreshList();
            }
        });
    }

    /**
     * add bluetooth device to list
     */
    private void addBTDevice(){
        // If Bluetooth is off, devices are listed only when the listener reports it open; if it is
        // not opened, nothing happens.
        if (BluetoothUtils.isEnable()) {
            listBTDevice();
        } else {
            BluetoothUtils.openBluetooth(this, new BluetoothUtils.StateChangeListener() {
                @Override
                public void state(boolean open) {
                    if (open) {
                        listBTDevice();
                    }
                }
            });
        }
    }

    /**
     * Shows a picker dialog filled first with paired devices. Its button toggles discovery, which
     * replaces the rows with found devices, and picking a row tests a connection in the
     * background.
     */
    private  void listBTDevice(){
        Set<BluetoothDevice> pairedDevices = BluetoothUtils.getBondedDevices();
        // A null bonded set is taken to mean Bluetooth is not available, so the user gets a toast
        // and no dialog.
        if(pairedDevices==null){
            showToastUI(getString(R.string.bt_not_available));
            return;
        }
        String[] str=new String[pairedDevices.size()];

        int i=0;
        for (BluetoothDevice device : pairedDevices) {
            // Each row is "name\naddress". The item click splits on the newline to get the name at
            // 0 and the address at 1, so this format must stay in step with it.
            str[i] = device.getName() + "\n" + device.getAddress();
            i++;
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.bt_item);
        adapter.clear();
        adapter.addAll(str);

        final BTListDialog btListDialog = new BTListDialog();
        btListDialog.setAdapter(adapter);
        btListDialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button stops a running discovery or starts a new one. onStart relabels the
                // button and empties both the rows and arrayDevice, so results from an earlier
                // search never mix in.
                btListDialog.checkShowList();
                if (BluetoothUtils.isDiscovering()) {
                    BluetoothUtils.cancelDiscovery();
                } else {
                    BluetoothUtils.startDiscovery(PrinterActivity.this, new BluetoothUtils.DiscoveryListener() {
                        @Override
                        public void onStart() {
                            ((Button) v).setText(R.string.stop_search);
                            adapter.clear();
                            adapter.notifyDataSetChanged();
                            arrayDevice.clear();
                        }

                        @Override
                        public void onFinish() {
                            ((Button) v).setText(R.string.search);
                        }

                        @Override
                        public void onDiscovery(BluetoothDevice device) {
                            // A device seen before (same address) replaces its earlier record and
                            // all rows are rebuilt from arrayDevice, so a later report with a
                            // different name updates its row in place. A new address is appended
                            // as a new row.
                            boolean contain=false;
                            int l = arrayDevice.size();
                            for (int i = 0; i < l; i++) {
                                if (device.getAddress().equals(arrayDevice.get(i).getAddress())) {
                                    arrayDevice.set(i, device);
                                    adapter.clear();
                                    String[] str = new String[arrayDevice.size()];
                                    int size = arrayDevice.size();
                                    for (int j = 0; j < size; j++) {
                                        BluetoothDevice btDevice = arrayDevice.get(j);
                                        str[j] = btDevice.getName() + "\n" + btDevice.getAddress();
                                    }
                                    adapter.addAll(str);
                                    contain=true;
                                    break;
                                }
                            }
                            if (!contain) {
                                arrayDevice.add(device);
                                adapter.add(device.getName() + "\n" + device.getAddress());
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        btListDialog.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                // Relies on the row format from listing and discovery: index 0 is the name and
                // index 1 is the address.
                final String[] datas = tv.getText().toString().split("\n");

                showToastUI(getString(R.string.connecting,datas[0]));
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Connects once as a test. On success the printer is saved, keyed by its
                        // address, and the connection is closed; on failure nothing is saved.
                        BluetoothConnection connection = new BluetoothConnection(BluetoothUtils.getBluetoothDevice
                                (datas[1]),false);
                        if (connection.connect()) {
                            addPrinter(datas[1], generateString(datas[0],datas[1],Constant.BT_TAG));
                            showToastUI(getString(R.string.connected, datas[0]));
                            connection.disconnect();
                        }else{
                            showToastUI(getString(R.string.connect_failed, (datas[0])));
                        }
                    }
                });

                // The dialog closes at once while the test continues on the executor, and its
                // dismiss listener also stops any discovery.
                btListDialog.dismiss();
            }
        });

        btListDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (BluetoothUtils.isDiscovering()) {
                    BluetoothUtils.cancelDiscovery();
                }
            }
        });

        btListDialog.show(getFragmentManager(),"BTListDialog");
    }

    private void addWifiDevice(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.input_wifi_addr, null, false);
        final EditText et = view.findViewById(R.id.et_wifi_addr);
        final EditText etName = view.findViewById(R.id.et_wifi_name);
        // Asks for the soft keyboard on the name field once the view has processed its queue.
        etName.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(etName, 0);
                }
            }
        });

        // The buttons get null listeners here, and the positive one is replaced after show. A
        // builder listener always closes the dialog, whereas this one keeps it open on invalid
        // input.
        final AlertDialog alertDialog = builder.setTitle(R.string.input_ip_addr).setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            String ipRegex="((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|" +
                    "([1-9]?\\d)))";

            @Override
            public void onClick(View v) {
                boolean cancel = false;
                View focusView = null;

                // Both fields are checked so both can show errors. Focus goes to the first invalid
                // field, with the name before the address.
                if (etName.getText().toString().length() == 0) {
                    etName.setError(getString(R.string.input_not_null));
                    focusView = etName;
                    cancel = true;
                }
                if (!et.getText().toString().matches(ipRegex)) {
                    et.setError(getString(R.string.ip_addr_error));
                    focusView = focusView == null ? et : focusView;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    final String ip = et.getText().toString();
                    final String name=etName.getText().toString();
                    showToastUI(getString(R.string.connecting, name));
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            // Makes one test connection to ip with the fixed arguments 8023 and
                            // 5000. On success the entry is saved keyed by the typed name and the
                            // connection is closed.
                            WifiConnection connection = new WifiConnection(ip, 8023, 5000, false);
                            if (connection.connect()) {
                                addPrinter(name, generateString(name, ip, Constant.WIFI_TAG));
                                showToastUI(getString(R.string.connected, name));
                                connection.disconnect();
                            }else{
                                showToastUI(getString(R.string.connect_failed, name));
                            }
                        }
                    });
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Posts to the UI thread because some callers are executor tasks.
     */
    private void showToastUI(final String content){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PrinterActivity.this, content, Toast.LENGTH_LONG).show();
            }
        });
    }

}
