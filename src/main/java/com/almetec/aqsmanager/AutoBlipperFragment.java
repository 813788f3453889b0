/*
 * Links to one bonded Bluetooth device over an RFCOMM socket to read and change a numeric value
 * and an on/off state on it. The renew button calls connectBT, which either closes an open link or
 * lets findBluetooth list the bonded devices; picking one runs openBluetooth on a new thread.
 * openBluetooth connects, starts the beginListenForData reader and sends "D". A second later it
 * redraws the switch and field from condition and killTime, which the reader fills from
 * newline-terminated replies. Every write to the device happens only while connected is true,
 * including "H" from the switch and the framed field text.
 */
package com.almetec.aqsmanager;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AutoBlipperFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AutoBlipperFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    Button add,drop;
    EditText val;
    Button brenew;
    TextView state;
    private String mParam1;
    private String mParam2;
    BluetoothAdapter bluetoothAdapter;
    BluetoothDevice bluetoothDevice;
    Switch aSwitch;
    /**
     * Switch state last reported by the device. The reader thread writes it on an "ON" or "OFF"
     * line and the UI thread reads it, so it is volatile.
     */
    volatile boolean condition =false;
    Button reqAuto;
    private OnFragmentInteractionListener mListener;
    BluetoothSocket bluetoothSocket;
    OutputStream outputStream;
    InputStream inputStream;
    Thread workerThread;
    /**
     * Bytes of the reply line being assembled, with rb as their count; rb returns to 0 at each
     * newline and carries over between reads.
     */
    byte[] readBuffer;
    int rb;
    /**
     * Numeric setting shown in the field. The buttons and Enter change it on the UI thread, and
     * the reader overwrites it when a numeric reply arrives.
     */
    volatile int killTime;
    /**
     * Ends the reader loop when set, either by closeBluetooth or by the reader itself after a read
     * error.
     */
    volatile boolean stopWorker;
    TextView deviceName;
    /**
     * Set only after the socket, streams and reader are ready, and cleared by connectBT and
     * onDetach; writes are skipped while it is false.
     */
    volatile boolean connected =false;
    public AutoBlipperFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AutoBlipperFragment.
     */
    public static AutoBlipperFragment newInstance(String param1, String param2) {
        AutoBlipperFragment fragment = new AutoBlipperFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_auto_blipper, container, false);
        add =view.findViewById(R.id.add);
        drop=view.findViewById(R.id.drop);
        val=view.findViewById(R.id.autoBlip);
        reqAuto=view.findViewById(R.id.reqAuto);
        deviceName=view.findViewById(R.id.statuss);
        brenew=view.findViewById(R.id.renewab);
        state=view.findViewById(R.id.states);
        AdView mAdView = view.findViewById(R.id.adView1);
        AdRequest adRequest = new  AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        mAdView.loadAd(adRequest);
        reqAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the typed text, not killTime, framed as "B" + text + "F", so a field of
                // "40" gives "B40F". An IO error returns before the "DONE" toast; with no link
                // nothing is written, yet "DONE" still shows.
                try {
                    if (connected) {
                        outputStream.write(("B" + val.getText().toString() + "F").getBytes());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                Toast.makeText(getContext(), "DONE", Toast.LENGTH_LONG).show();
            }
        });
        aSwitch=view.findViewById(R.id.switch2);
        aSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap sends the toggle byte "H" whatever the new state is. The label follows
                // the switch's own checked state, not a reply from the device.
                try {
                    if(connected) {
                        outputStream.write("H".getBytes());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(aSwitch.isChecked()){
                    aSwitch.setText("ON");
                }
                else {
                    aSwitch.setText("OFF");
                }
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A typed value above 255 is pulled down to 255, and the second test then adds
                // nothing. Below 255 the value rises by one, so 254 becomes 255 and stays there.
                // Only the field changes; nothing is sent.
                if(killTime>255){
                    killTime=255;
                    val.setText(String.valueOf(killTime));
                }
                if(killTime<255) {
                    killTime=killTime+1;
                    val.setText(String.valueOf(killTime));
                }
            }
        });
        drop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowers the value by one with 0 as the floor; at 0, or at a typed negative value,
                // the tap does nothing.
                if(killTime>0) {
                    killTime=killTime-1;
                    val.setText(String.valueOf(killTime));
                }
            }
        });
        val.setText(String.valueOf(killTime));
        val.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // killTime changes only on Enter. An empty field becomes "0" first, and text that
                // does not parse, such as a lone "-", leaves killTime unchanged. Returning false
                // lets the field still handle the key.
                if(keyCode==KeyEvent.KEYCODE_ENTER){
                    if(val.getText().toString().isEmpty()){
                        val.setText("0");
                    }
                    try {
                        killTime=Integer.parseInt(val.getText().toString());
                    } catch (NumberFormatException e) {
                        // a number too large for an int is ignored
                    }
                }
                return false;
            }
        });

        // With no adapter, only a toast shows and bluetoothAdapter stays null, which the renew
        // button tests. Otherwise the system is asked to turn Bluetooth on.
        bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter==null){
            Toast.makeText(getActivity(),"BLUETOOTH NOT ENABLED",Toast.LENGTH_LONG).show();
        }
        else {
            Intent bluetoothturnOn= new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(bluetoothturnOn, 0);
            Toast.makeText(getActivity(),"NO DEVICE CONNECTED",Toast.LENGTH_LONG).show();
        }
        brenew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivityForResult returns at once, so connectBT runs without waiting for
                // the answer to the enable prompt.
                if(bluetoothAdapter ==null){
                    Toast.makeText(getActivity(),"BLUETOOTH NOT ENABLED",Toast.LENGTH_LONG).show();
                }
                else {
                    Intent bluetoothturnOn= new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(bluetoothturnOn, 0);
                    connectBT();

                }
            }
        });
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Leaving the screen releases the link, as a disconnect does.
        if(connected){
            closeBluetooth();
            connected=false;
        }
    }
    /**
     * When not connected, it shows "Trying" and opens the device list; the connect ends later on
     * another thread, which posts "Connected" or "Failed". When connected, it closes the link,
     * shows "Disconnected" and puts "0" in the field without changing killTime.
     */
    public  void connectBT()  {
        if (!connected){
            state.setText("Trying");
            findBluetooth();
        }
        else {
            closeBluetooth();
            state.setText("Disconnected");
            val.setText("0");
            connected=false;
        }
    }


    /**
     * Names are stored in the set's iteration order, so list row i shows name[i] and a tapped
     * position indexes that array. With no bonded devices no dialog opens and the status stays
     * "Trying".
     */
    void findBluetooth(){
        final Set<BluetoothDevice> pairedDevices= bluetoothAdapter.getBondedDevices();
        final String[] name=new String[pairedDevices.size()];
        if(pairedDevices.size()>0 ){
            int i=0;
            for(BluetoothDevice bluetoothDevice:pairedDevices){
                name[i]=bluetoothDevice.getName();
                i+=1;
            }
            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
            View view=getLayoutInflater().inflate(R.layout.list_device,null);
            builder.setView(view);
            ListView listView=view.findViewById(R.id.listView);
            ArrayAdapter arrayAdapter=new ArrayAdapter(getActivity(),android.R.layout.simple_list_item_1,name);
            listView.setAdapter(arrayAdapter);
            final AlertDialog listIt=builder.create();
            listIt.show();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    listIt.dismiss();
                    // The first bonded device whose name matches the tapped row is used.
                    for (BluetoothDevice pairedBlue:pairedDevices) {
                        if(pairedBlue.getName().equals(name[position])){
                            bluetoothDevice=pairedBlue;
                            break;
                        }
                    }
                    // The connect and the wait for the reply run off the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            openBluetooth();
                        }
                    }).start();
                }
            });
        }
    }


    /**
     * Runs off the UI thread, so it may block in connect. The streams are fetched and the reader
     * started before connected is set, so the reader is already running when the first request
     * byte goes out.
     */
    void openBluetooth(){
        final UUID uuid= UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        try {
            bluetoothSocket=bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            bluetoothSocket.connect();
            outputStream=bluetoothSocket.getOutputStream();
            inputStream=bluetoothSocket.getInputStream();
            beginListenForData();
            connected=true;
            // This runs on the connecting thread, so the views are changed on the UI thread.
            state.post(new Runnable() {
                @Override
                public void run() {
                    state.setText("Connected");
                    Toast.makeText(getActivity(),"AQS Connected",Toast.LENGTH_LONG).show();
                }
            });
            try {
                if(connected) {
                    // Asks for the current values. The one-second sleep gives the reader time to
                    // parse the reply into condition and killTime before the switch and field are
                    // redrawn from them.
                    outputStream.write("D".getBytes());
                    try {
                        Thread.sleep(1000);
                        state.post(new Runnable() {
                            @Override
                            public void run() {
                                if(condition){
                                    aSwitch.setChecked(true);
                                    aSwitch.setText("ON");
                                }else {
                                    aSwitch.setChecked(false);
                                    aSwitch.setText("OFF");
                                }
                                val.setText(String.valueOf(killTime));
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            // Reached when creating the socket, connecting or getting a stream throws. The socket
            // is closed if it was created, connected keeps its value, and "Failed" is posted to
            // the UI thread.
            e.printStackTrace();
            if(bluetoothSocket!=null){
                try {
                    bluetoothSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            state.post(new Runnable() {
                @Override
                public void run() {
                    state.setText("Failed");
                }
            });
        }
    }

    /**
     * Sets stopWorker first so the reader exits at its next check, then closes output, input and
     * socket in that order. If one close throws, the rest and the toast are skipped. Callers clear
     * connected afterwards.
     */
    void closeBluetooth(){
        stopWorker=true;
        try {
            outputStream.close();
            inputStream.close();
            bluetoothSocket.close();
            Toast.makeText(getActivity(),"AQS Disconnected",Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reader polls available(), reads whatever is waiting and scans for '\n'. Each full line
     * is decoded as ASCII and trimmed: "ON" sets condition true, "OFF" sets it false, and other
     * text is tried as an integer for killTime. For example, the bytes "ON\n120\r\n" set condition
     * true and killTime to 120, with trim removing the '\r'.
     */
    void beginListenForData(){
        stopWorker=false;
        rb=0;
        readBuffer=new byte[1024];
        workerThread=new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                    try {
                        int bytesAvailable = inputStream.available();
                        if(bytesAvailable>0){
                            byte[] packetBytes=new byte[bytesAvailable];
                            inputStream.read(packetBytes);
                            for (int i = 0; i < bytesAvailable; i++) {
                                byte b=packetBytes[i];
                                if(b=='\n'){
                                    byte[] encodedBytes=new byte[rb];
                                    System.arraycopy(readBuffer,0,encodedBytes,0,encodedBytes.length);
                                    final String data=new String(encodedBytes,"US-ASCII");
                                    System.out.println(data);
                                    rb=0;
                                    if (data.trim().equals("ON")){
                                        System.out.println("1");
                                        condition=true;
                                    }
                                    else if(data.trim().equals("OFF")){
                                        System.out.println("0");
                                        condition=false;
                                    }
                                    else {
                                        try {
                                            killTime=Integer.parseInt(data.trim());
                                        } catch (Exception e) {
                                            // lines that are not a number are ignored
                                        }
                                    }
                                }
                                else {
                                    readBuffer[rb++]=b;
                                }
                            }
                        }
                    } catch (IOException e) {
                        // A read error ends this reader for good; only a new connect in
                        // openBluetooth starts another.
                        stopWorker=true;
                    }
                }
            }
        });
        workerThread.start();
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
