/*
 * Shows the boxes listed on the server's status page in a pull-to-refresh list and lets the user
 * rename a box. On start it resets the updating flag, loads the list, and starts the device scan
 * service with a result receiver. ParseWebPageTask loads the list on the serial executor: its
 * background step builds a new list into m_boxRead, and its UI-thread step swaps that list into
 * the adapter's list, so the adapter's data changes only on the UI thread. A rename updates the
 * row at once, and SetBuildingNameTask then posts the new name to the setting page.
 */
package com.seldevex.george.siplan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.seldevex.hobo.sipcore.BoxItem;
import com.seldevex.hobo.sipcore.StatusParser;
import com.seldevex.hobo.sipcore.SwipeRefreshList;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.jsoup.nodes.Document;

public class BoxActivity extends SwipeRefreshList implements ScanDevResult.Receiver{

    private static final String TAG = "BoxActivity";
    /**
     * These paths are appended to the application's SRV_URI value in onCreate. The status page is
     * used to read boxes and the setting page to send names.
     */
    private final String m_strAPI = "/?Status";
    private final String m_strAPI2 = "/?Setting";

    private BoxItemAdapter m_boxAdapter;
    private ListView m_listBox = null;
    /**
     * Backing list of m_boxAdapter; it is cleared and refilled in place, so the adapter always
     * holds this same list.
     */
    private ArrayList<BoxItem> m_boxItm = new ArrayList<BoxItem>();
    // The boxes a whole read found; ParseWebPageTask shows them in place of m_boxItm's on the UI thread.
    private ArrayList<BoxItem> m_boxRead = null;

    private ScanDevResult mReceiver;

    private String m_URL = null;
    private String m_URL2 = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box);
        m_listBox = (ListView) findViewById(R.id.listBox);
        SetLoginToken(((GlobalConfig)this.getApplication()).GetGlobalVariable("LOGIN_TOKEN"));
        // Both URLs are built once here, so a change to SRV_URI applies only to a newly created
        // activity.
        m_URL = ((GlobalConfig) this.getApplication()).GetGlobalVariable("SRV_URI") + m_strAPI;
        m_URL2 = ((GlobalConfig) this.getApplication()).GetGlobalVariable("SRV_URI") + m_strAPI2;

        if (m_listBox != null) {
            m_boxAdapter = new BoxItemAdapter(this, R.layout.box_item, m_boxItm);
            m_listBox.setAdapter(m_boxAdapter);
            m_listBox.setOnItemClickListener(OnItemClickEvent);
            m_listBox.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ShowPopUpMenu(view, position);
                    return true;
                }
            });
        }
        SetSwipeRefresh(R.id.swipe_container);
        m_listBox.setOnScrollListener(NoRefreshOnListScrollEvent);

        //Receives the results of the device scan service
        mReceiver = new ScanDevResult(new Handler());
        mReceiver.setReceiver(this);

    }

    public AdapterView.OnItemClickListener OnItemClickEvent =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Logs the tapped box's name and opens RankActivity without extras, so the
                    // chosen box is not passed on.
                    BoxItem tmpItem = (BoxItem)m_listBox.getItemAtPosition(position);
                    Log.d(TAG, tmpItem.GetBoxName());
                    try {
                        Intent intent = new Intent(BoxActivity.this, RankActivity.class);
                        startActivity(intent);
                    } catch (Exception e){
                        Log.d(TAG, e.toString());
                    }
                }
            };

    @Override
    public void onStart() {
        super.onStart();
        // Clears the updating flag so that the UpdateList call below starts a load even if an
        // earlier task had not cleared it yet.
        SetNoListUpdating();//Init updating status
        UpdateList();
        // The scan results come back through mReceiver to onReceiveResult.
        ScanDevService.startScanDev(this, mReceiver);
    }

    @Override
    public void UpdateList(){
        // A refresh that arrives while a load is running is dropped; the flag set here is cleared
        // in ParseWebPageTask.onPostExecute.
        if (!IsListUpdating()) {
            SetListUpdating();
            ParseWebPageTask task = new ParseWebPageTask();
            try {
                // SERIAL_EXECUTOR runs tasks one after another, never two at once.
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, m_URL);
            } catch (Exception e){
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Reads the boxes of the status page into m_boxRead and returns the parser's count.
     */
    private int UpdateBoxStatus(String strURL){
        int boxNum = 0;

        try {
            Document xmlDoc = AuthConnectToSrvAndFetchXML(strURL);

            URL url = new URL(strURL);
            URLConnection urlConn = url.openConnection();
            long l = urlConn.getContentLength();
            Log.d(TAG, strURL);
            String[] parseOrder = {"freq", "type", "alarm", "alarm"};
            StatusParser boxParser = new StatusParser(parseOrder);
            // A count of 0 leaves m_boxRead untouched, so the list on screen stays as it was.
            boxNum = boxParser.Parser(xmlDoc);
            if (boxNum != 0) {
                ArrayList<BoxItem> boxRead = new ArrayList<BoxItem>();
                // Walks the flat value list, four values per box: 8 values give boxes starting at
                // 0 and 4.
                for (int i = 0; i < boxParser.mValues.size(); i+=boxParser.GetTagCnt()) {
                    // The values at i+2 and i+3 are parsed as integers; non-numeric text throws,
                    // the catch below runs, and m_boxRead is not replaced.
                    boxRead.add(new BoxItem(
                            boxParser.mValues.get(i),
                            boxParser.mValues.get(i+1),
                            Integer.parseInt(boxParser.mValues.get(i+2)),
                            Integer.parseInt(boxParser.mValues.get(i+3))
                    ));
                }
                m_boxRead = boxRead;
            }
        } catch (Exception e){
            // Any exception here, whether from the fetch, the parser or the integer parsing, leads
            // to SetDisconnected. The returned count is whatever the parser gave, or 0 if it never
            // ran.
            e.printStackTrace();
            //Connection failure
            Log.d(TAG, e.toString());
            SetDisconnected();
        }
        return boxNum;
    }

    public void ChangeBuildingName(String strBoxId, String strBuildingNewName){
        SetBuildingNameTask  task = new SetBuildingNameTask();
        // AsyncTask.execute uses the same serial executor, so a rename waits until any list load
        // that is running has finished.
        task.execute(new BuildingName(strBoxId, strBuildingNewName));
    }

    private void ShowPopUpMenu(View view, final int position){
        PopupMenu popupMenu =new PopupMenu(this,view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_rename,popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean bRtn = false;
                switch (item.getItemId()){
                    case R.id.option1:
                        Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
                        // The row is looked up again when the option is clicked, using the
                        // position captured when the menu opened.
                        ShowRenameDialog((BoxItem)m_listBox.getItemAtPosition(position));
                        break;
                }
                return bRtn;
            }
        });
        popupMenu.show();
    }

    private void ShowRenameDialog(final BoxItem item){

        AlertDialog.Builder changeNameDialog = new AlertDialog.Builder(this);
        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogLayout = factory.inflate(R.layout.change_name_dialog, null);
        final EditText OrigOutletName = (EditText) dialogLayout.findViewById(R.id.name);
        OrigOutletName.setText(item.GetBoxName());
        changeNameDialog.setView(dialogLayout);
        changeNameDialog.setTitle("Building Name");
        changeNameDialog.setIcon(android.R.drawable.ic_dialog_info);
        changeNameDialog.setPositiveButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Saving is done by the negative button, labelled OK; the positive button, labelled
        // Cancel, only closes the dialog.
        changeNameDialog.setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    // do something when the button is clicked
                    public void onClick(DialogInterface dialog, int arg1) {
                        //save the building name
                        EditText NewRackName = (EditText) ((AlertDialog) dialog)
                                .findViewById(R.id.name);
                        String strNewName = NewRackName.getText().toString();
                        String strBoxId = item.GetBoxID();
                        // The local item is renamed and the list is redrawn right away, and the
                        // server post runs later in the background. A failed post still leaves the
                        // new name on screen.
                        item.SetBoxName(strNewName);
                        ChangeBuildingName(strBoxId, strNewName);
                        m_boxAdapter.notifyDataSetChanged();
                    }
                });
        changeNameDialog.show();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            // STATUS_FINISHED carries the scanned list under "result". It is only logged here.
            case ScanDevService.STATUS_FINISHED:
                ArrayList<String> result = resultData.getStringArrayList("result");
                if(result.size()!=0){
                    for(int ii=0;ii<result.size();ii++) {
                        Log.d(TAG, result.get(ii));
                    }
                }
                break;
        }
    }

    private class SetBuildingNameTask extends AsyncTask<BuildingName, Void, Integer> {
        @Override
        protected Integer doInBackground(BuildingName... buildingNames){
            Integer rtn = 1;
            for (BuildingName theRackName: buildingNames) {
                try {
                    AuthConnectToSrvAndSetData(m_URL2,
                            "boxID", theRackName.GetBoxId(),
                            "buildingName", theRackName.GetBuildingName() );
                    rtn = 1;
                } catch (Exception e) {
                    rtn = -1;
                    e.printStackTrace();
                    break;
                }
            }
            return rtn;
        }
    }

    /**
     * Pairs a box id with its new name so that one task parameter carries both.
     */
    private class BuildingName{
        private String strBoxId;
        private String strBuildingName;

        public BuildingName (String strBoxId, String strBuildingName){
            this.strBoxId = strBoxId;
            this.strBuildingName = strBuildingName;
        }

        public String GetBoxId(){return strBoxId;}
        public String GetBuildingName(){return strBuildingName;}
    }

    private class ParseWebPageTask extends AsyncTask<String , Void ,Integer> {
        @Override
        protected Integer doInBackground(String... strURLs) {
            // With several URLs, each successful read replaces m_boxRead and only the last count
            // is returned; UpdateList passes a single URL.
            Integer boxNum = 0;
            for (String strURL : strURLs) {
                boxNum = UpdateBoxStatus(strURL);
            }
            return boxNum;
        }

        @Override
        protected void onPostExecute(Integer boxNum) {
            try {
                // m_boxRead is null when the read failed or found no boxes, and the list is then
                // left as it is. After a swap it is set back to null so that a later failed read
                // does not show the same list again.
                if (m_boxRead != null) {
                    m_boxItm.clear();
                    m_boxItm.addAll(m_boxRead);
                    m_boxRead = null;
                }
                m_boxAdapter.notifyDataSetChanged();
            } catch (Exception e){
                Log.d(TAG, e.toString());
            }
            // The flag and the refresh indicator are reset even when the swap throws, so later
            // refreshes are not blocked.
            SetNoListUpdating();
            CloseSwipeRefresh();
        }
    }

}
