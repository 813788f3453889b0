/*
 * Links to one bonded Bluetooth device over an RFCOMM socket to read and change an on/off state
 * and a numeric value on it. The renew button calls connectBT, which either closes an open link or
 * lets findBluetooth list the bonded devices; picking one runs openBluetooth on a new thread.
 * openBluetooth connects, starts the beginListenForData reader and sends "C". The reader fills the
 * shared volatile fields condition and killTime from newline-terminated replies. The switch sends
 * "G" and the request button sends the framed field text, both only while connected is true; the
 * plus and minus buttons change only killTime and the field.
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
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link QuickShifterFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class QuickShifterFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores its two strings, for onCreate to read back into
     * mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Set by openBluetooth only after the socket, both streams and the reader exist, and cleared
     * by connectBT and onDetach. Every write to outputStream checks it first, so taps made before
     * a link exists send nothing.
     */
    volatile boolean connected =false;
    Button brenew,add,minus,reqQS;
    EditText val;
    TextView state;
    TextView deviceName;
    private String mParam1;
    private String mParam2;
    BluetoothAdapter bluetoothAdapter;
    BluetoothDevice bluetoothDevice;
    BluetoothSocket bluetoothSocket;
    Switch aSwitch;
    OutputStream outputStream;
    InputStream inputStream;
    Thread workerThread;
    /**
     * Holds the reply line being assembled by the reader, with rb as its length so far. rb returns
     * to 0 at each newline and carries over between reads, so a line may arrive in pieces.
     */
    byte[] readBuffer;
    /**
     * Last on/off state reported by the device. The reader thread writes it and the UI thread
     * reads it after connecting, so it is volatile.
     */
    volatile boolean condition =false;
    boolean ready=false;
    /**
     * Numeric setting shown in the field. The buttons and Enter change it on the UI thread, and
     * the reader overwrites it when a numeric line arrives.
     */
    volatile int killTime=0;
    /**
     * Ends the reader loop when set, either by closeBluetooth or by the reader itself after a read
     * error.
     */
    volatile boolean stopWorker;
    int rb;

    private OnFragmentInteractionListener mListener;

    public QuickShifterFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment QuickShifterFragment.
     */
    public static QuickShifterFragment newInstance(String param1, String param2) {
        // The strings are kept in the arguments bundle, so the framework returns them to onCreate
        // when it re-creates the fragment.
        QuickShifterFragment fragment = new QuickShifterFragment();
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
        View view= inflater.inflate(R.layout.fragment_quick_shifter, container, false);
        // Initializes the mobile ads SDK before the banner below loads its request.
        MobileAds.initialize(getActivity(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        val=view.findViewById(R.id.valQS);
        brenew=view.findViewById(R.id.renew);
        add=view.findViewById(R.id.advance);
        minus=view.findViewById(R.id.retard);
        state=view.findViewById(R.id.status);
        aSwitch=view.findViewById(R.id.switch2);
        AdView mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest = new  AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        mAdView.loadAd(adRequest);
        aSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap sends the single toggle byte "G" whatever the new checked state is. The
                // ON/OFF label then follows the switch's own state, not a reply from the device.
                try {
                    if(connected) {
                        outputStream.write("G".getBytes());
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
        val.setText(String.valueOf(killTime));
        val.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode==KeyEvent.KEYCODE_ENTER){
                    // An empty field becomes "0" so there is a digit to parse. killTime only
                    // updates on Enter, not on each keystroke.
                    if(val.getText().toString().isEmpty()){
                        val.setText("0");
                    }
                    try {
                        killTime =Integer.parseInt(val.getText().toString());
                    } catch (NumberFormatException e) {
                        // a number too large for an int is ignored
                    }
                }
                return false;
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A typed value over 255 is first pulled down to 255, and the second test then
                // adds nothing. Under 255 the value rises by one: 254 becomes 255, and a further
                // tap leaves 255. Only the field changes; nothing is sent to the device.
                if(killTime >255){
                    killTime =255;
                    val.setText(String.valueOf(killTime));
                }
                if(killTime <255) {
                    killTime +=1;
                    val.setText(String.valueOf(killTime));
                }
            }
        });
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowers the value by one with 0 as the floor; at 0, or at a typed negative value,
                // the tap does nothing.
                if(killTime >0) {
                    killTime -=1;
                    val.setText(String.valueOf(killTime));
                }
            }
        });

        // With no adapter, only a toast shows and bluetoothAdapter stays null, which the renew
        // button tests before use. Otherwise the system is asked to turn Bluetooth on, and the
        // toast notes that no device is linked yet.
        bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter==null){
            Toast.makeText(getActivity(),"BLUETOOTH NOT ENABLED",Toast.LENGTH_LONG).show();
        }
        else {
            Intent bluetoothturnOn= new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(bluetoothturnOn, 0);
            Toast.makeText(getActivity(),"NO DEVICE CONNECTED",Toast.LENGTH_LONG).show();
        }
        deviceName=view.findViewById(R.id.device);
        reqQS=view.findViewById(R.id.reqQS);
        reqQS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (connected) {
                        // Sends the field text framed as "A" + text + "E". For example, a field of
                        // "85" gives the bytes "A85E". The text is sent as typed, not killTime.
                        // When disconnected nothing is written, but "DONE" still shows.
                        outputStream.write(("A" + val.getText().toString() + "E").getBytes());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                Toast.makeText(getContext(), "DONE", Toast.LENGTH_LONG).show();
            }
        });
        brenew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the enable request and then toggles the link. startActivityForResult
                // returns at once, so connectBT runs while the system prompt may still be open.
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

    /**
     * Passes the Uri on to mListener when one is set; onDetach resets mListener to null.
     */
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
     * Toggles the link. When not connected, it shows "Trying" and opens the device list; the
     * connect finishes later on another thread, which posts "Connected" or "Failed". When
     * connected, it closes the streams and socket, shows "Disconnected", writes "0" into the field
     * and clears connected, while killTime keeps its value.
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
     * Names go into name in the set's iteration order, so list row i shows name[i] and a tapped
     * position indexes that array. With no bonded devices no dialog appears and the status stays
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
                    // Resolves the tapped row back to a device by name, using the first bonded
                    // device whose name matches.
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
     * Runs on the thread started from the device list, so it may block in connect. It opens an
     * RFCOMM socket to bluetoothDevice for a fixed service UUID. The streams are fetched and the
     * reader started before connected is set, so the reader is already running when the "C"
     * request goes out.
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
                    // Asks the device for its current settings. The reply lines ("ON"/"OFF" and a
                    // number) are parsed by the worker into condition and killTime. The one-second
                    // sleep lets them arrive before the switch and the field are redrawn from
                    // those fields.
                    outputStream.write("C".getBytes());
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
            // is closed if it was created, connected keeps its earlier value, and the "Failed"
            // status also goes through state.post.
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
     * Sets stopWorker first so the reader leaves its loop at its next check, then closes output,
     * input and socket in that order. If one close throws, the later closes and the toast are
     * skipped. connected is left to the callers, which clear it next.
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
     * Starts the reader thread. It polls available() without pausing and, when bytes are waiting,
     * reads them and scans for '\n'; other bytes collect in readBuffer. Each full line is decoded
     * as ASCII and trimmed: "ON" sets condition true, "OFF" sets it false, and other text is tried
     * as an integer for killTime. For example, the bytes "OFF\n85\r\n" set condition false and
     * then killTime to 85, with trim removing the '\r'.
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
                        // A read error ends this reader for good; another starts only when
                        // openBluetooth connects again.
                        stopWorker=true;
                    }
                }
            }
        });
        workerThread.start();
    }
    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri that onButtonPressed forwards.
         */
        void onFragmentInteraction(Uri uri);
    }
}
