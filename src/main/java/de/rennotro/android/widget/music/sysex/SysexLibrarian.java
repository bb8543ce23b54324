/*
 * Shows stored SysEx entries in a list and lets the user record incoming MIDI SysEx data, save it
 * under a name, send the selected entry, or delete one with a horizontal swipe. Construction seeds
 * the database with a default entry when it is empty and picks a scale from the screen's shorter
 * side in dp. onLayout binds the list to a SysexDatabase cursor and posts the orientation layout
 * and click wiring. Recording is a state machine driven by toggleRecording, midiReceived and
 * MessageHandler's timed messages: chunks are buffered while recording, and finishReceive trims
 * incomplete tail chunks, joins the rest and offers a save dialog.
 */
package de.rennotro.android.widget.music.sysex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.rennotro.controlsurface.ViewIds;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.LayoutIds;
import de.rennotro.controlsurface.MIDISubActivity;
import de.rennotro.controlsurface.ObjectTunnel;
import de.rennotro.nmj.MidiEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class SysexLibrarian extends LinearLayout implements MidiEventListener {

    private long lastClickTime;
    private ListView listView;
    private SysexDatabase database;
    private SimpleCursorAdapter adapter;
    private MessageHandler handler;
    private TextView recordIndicator, playButton;
    /**
     * Holds REC_IDLE, REC_START (armed, waiting for a message start) or RECORDING; the same codes
     * double as handler message types.
     */
    private int state = REC_IDLE;
    /**
     * Despite the name, this holds the database _id of the chosen entry, taken from the adapter's
     * item id, with -1 meaning none.
     */
    private int selectedRow = -1;
    /**
     * Sum of the lengths of chunks that began with 0xF0; finishReceive treats 0 as nothing
     * received and later reuses the field as a copy offset.
     */
    private int byteCount;
    /**
     * True from a chunk starting with 0xF0 until a chunk ending with 0xF7; if it is still true at
     * finish, the last message is incomplete.
     */
    private boolean receiving;
    /**
     * 1, 0.6 or 0.7, chosen in configureDisplay; values below 1 select the compact row layout and
     * tighter margins.
     */
    private float scale = 1f;
    private float density;
    private boolean wideScreen;
    /**
     * Copies of every chunk received while RECORDING, in arrival order; created on the first
     * toggleRecording.
     */
    private Vector<byte[]> messageBuffer;
    /**
     * Count of chunks starting with 0xF0; lowered when finishReceive drops one, and shown in the
     * save dialog title.
     */
    private int messageCount;
    /**
     * Time and position of the last ACTION_UP passed to onTouchDelete, compared against the next
     * event to detect a swipe.
     */
    private long lastTouchTime;
    private float touchX, touchY;
    /**
     * Set by lockSending; it makes sendSelected return early.
     */
    private boolean sendLocked;

    public SysexLibrarian(Context _c) {
        this(_c, null);
    }

    public int getSelectedRow() {
        return selectedRow;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Views and adapter are rebuilt only when the bounds changed, so a plain relayout keeps
        // the current cursor.
        if (!changed) return;

        recordIndicator = (TextView) findViewById(ViewIds.syx_record);
        playButton = (TextView) findViewById(ViewIds.syx_play);
        // Reapplies the dimmed play colour to the freshly looked-up button once sending is locked.
        if (sendLocked) playButton.setTextColor(0xff333333);

        listView = (ListView) findViewById(ViewIds.syx_list);
        try {
            // Opens the shared database before querying; queryAll returns null if that fails,
            // which SimpleCursorAdapter accepts as an empty list.
            database.getReadableDatabase();
            Cursor c = database.queryAll();
            // SimpleCursorAdapter needs an _id column, which SELECT * supplies; only name is
            // bound, into the syx_entry view of the chosen row layout.
            adapter = new SimpleCursorAdapter(getContext(), scale < 1f ? LayoutIds.duo_syx_entry : LayoutIds.sysex_entry, c, new String[]{"name"}, new int[]{ViewIds.syx_entry}, 0);
            // Posted so the orientation layout and listeners run on the UI thread after this
            // layout pass, when getWidth and getHeight are set.
            post(new Runnable() {
                public void run() {
                    try {
                        layoutForOrientation();
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                try {
                                    // Stores the row's _id rather than its position, so it can be
                                    // passed straight to loadDataById.
                                    selectedRow = (int) adapterView.getItemIdAtPosition(position);
                                    lastClickTime = System.currentTimeMillis();
                                } catch (Exception e) {e.printStackTrace();}
                                try {
                                    // Selecting an entry abandons any recording in progress:
                                    // resetReceive zeroes byteCount, so finishReceive discards the
                                    // buffer without a save dialog.
                                    resetReceive();
                                } catch (Exception e) {

                                }
                            }
                        });
                        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // Returning false leaves the long press unconsumed.
                                return false;
                            }
                        });

                        //disable the first button on old APIs
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            ViewGroup buttons = (ViewGroup) findViewById(ViewIds.syx_buttons);
                            TextView firstButton = (TextView) buttons.getChildAt(0);
                            firstButton.setEnabled(false);
                            firstButton.setTextColor(0xff333333);
                        }

                        // Restores a selection made before layout by clicking the item whose id
                        // matches, which re-runs the click listener above.
                        if (selectedRow >= 0) {
                            listView.setSelection(selectedRow);
                            adapter.notifyDataSetChanged();
                            for (int i = 0; i < adapter.getCount(); i++) {
                                if (adapter.getItemId(i) == selectedRow) {
                                    listView.performItemClick(listView.getChildAt(i), i, selectedRow);
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a database _id; before the first layout listView is null, so the value is only stored
     * and is applied later by onLayout.
     */
    public void setSelectedRow(int row) {
        selectedRow = row;
        if(selectedRow >= 0 && listView != null) {
            try {
                listView.setSelection(selectedRow);
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItemId(i) == selectedRow) {
                        listView.performItemClick(listView.getChildAt(i), i, selectedRow);
                    }
                }
            } catch (Exception e) {}
        }
    }

    public SysexLibrarian(Context _c, AttributeSet _aS) {
        this(_c, _aS, 0);
    }

    /**
     * The other two constructors delegate here, so configureDisplay runs once per instance.
     */
    public SysexLibrarian(Context _c, AttributeSet _aS, int _a) {
        super(_c, _aS, _a);
        configureDisplay();
    }

    private void configureDisplay() {
        try {
            database = SysexDatabase.getInstance(getContext());
            Cursor c = database.queryAll();
            // Seeds one default entry when the table is empty; a null cursor, from a failed open,
            // also triggers the insert attempt.
            if(c == null || c.getCount() == 0) {
                database.insertEntry("Std. Device Query", new byte[]{-16,126,127,6,1,-9});
            }
            handler = new MessageHandler();
            boolean isFull = getContext().getPackageName().endsWith("tdf");
            density = getContext().getResources().getDisplayMetrics().density;
            // A wide screen means the shorter side is at least 540 dp; for example, 1080x1920 px
            // at density 2 gives 540 dp, so wideScreen is true and, being under 600, scale becomes
            // 0.6.
            wideScreen = (Math.min(getContext().getResources().getDisplayMetrics().widthPixels, getContext().getResources().getDisplayMetrics().heightPixels) / density >= 540);
            if (wideScreen) {
                if (Math.min(getContext().getResources().getDisplayMetrics().heightPixels, getContext().getResources().getDisplayMetrics().widthPixels) / density < 600) {
                    scale = 0.6f;
                } else if (Math.min(getContext().getResources().getDisplayMetrics().heightPixels, getContext().getResources().getDisplayMetrics().widthPixels) / density < 720) {
                    scale = 0.7f;
                }
            }
            // Stays hidden until layoutForOrientation, run from the post in onLayout, makes it
            // visible.
            setVisibility(View.INVISIBLE);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Stops listening and resets the indicator; then, if a message start was seen, it trims and
     * joins the buffered chunks and asks for a name to save them under.
     */
    private void finishReceive() {
        try {
            byte[] data = null;
            // Cancels the blink cycle; both codes must be removed because each one reschedules the
            // other.
            handler.removeMessages(REC_START);
            handler.removeMessages(REC_BLINK);
            recordIndicator.setText("\uf111");
            recordIndicator.setTextColor(0xff888888);
            state = REC_IDLE;
            ObjectTunnel.getInstance().openMidiInput().removeListener(this);

            // byteCount is 0 when no chunk starting with 0xF0 arrived, so there is nothing to
            // save.
            if (byteCount > 0) {
                if (receiving) { //check for completion on buffered messages
                    // Walks back from the newest chunk, dropping chunks until one ending in 0xF7
                    // is found; each dropped chunk that opens a message lowers messageCount. For
                    // example, chunks [F0..F7], [F0..], [..] lose the last two, leaving one chunk
                    // and messageCount 1.
                    for (int i = messageBuffer.size() - 1; i >= 0; --i) {
                        byte[] b = messageBuffer.get(i);
                        if ((b[b.length - 1] & 0xFF) == 0xF7) {
                            receiving = false;
                            break;
                        }
                        if ((b[0] & 0xFF) == 0xf0)
                            --messageCount;
                        messageBuffer.remove(i);
                    }
                    // Cleared even when the loop emptied the buffer without finding an end byte.
                    receiving = false;

                    if (messageBuffer.size() == 0) {
                        messageCount = 0;
                        new AlertDialog.Builder(this.getContext())
                                .setTitle("Error").setMessage("No complete message received." +
                                " Please try again.").setPositiveButton("OK", null).show();
                        return;
                    }
                }

                // A single chunk is used as is; several are joined in arrival order, with
                // byteCount first summing their lengths and then serving as the write offset. For
                // example, chunks of 10 and 6 bytes give a 16-byte array, with the second chunk
                // copied at offset 10.
                if (messageBuffer.size() == 1) {
                    data = messageBuffer.remove(0);
                } else {
                    byteCount = 0;
                    for (byte[] part : messageBuffer) byteCount += part.length;
                    data = new byte[byteCount];

                    byteCount = 0;
                    while (messageBuffer.size() > 0) {
                        byte[] currentArr = messageBuffer.remove(0);
                        System.arraycopy(currentArr, 0, data, byteCount, currentArr.length);
                        byteCount += currentArr.length;
                    }
                }


                showSaveDialog(data);
            }
        } catch (Exception e) {}
    }

    /**
     * In landscape the inflated layout is kept and only shown, and compact scales get 4 dp
     * vertical margins on the buttons; in portrait the view stacks the list above the button bar,
     * split by weight.
     */
    private void layoutForOrientation() {
        try {
            if (getWidth() > getHeight()) {
                setVisibility(View.VISIBLE);
                if(scale < 1f) {
                    LinearLayout buttons = (LinearLayout)findViewById(ViewIds.syx_buttons);
                    for(int i = 0; i < buttons.getChildCount(); i++) {
                        LayoutParams lp = (LayoutParams)buttons.getChildAt(i).getLayoutParams();
                        lp.setMargins(0, (int)(4*density), 0, (int)(4*density));
                    }
                }
                return;
            }
            setPadding(0, (int)(4*density),0, 0);

            // portrait orientation
            LayoutParams lvw = new LayoutParams(LayoutParams.MATCH_PARENT, 0, wideScreen ? 0.89f : 0.85f);
            // Heights come from weights with zero height: the list gets 0.85 and the buttons 0.15
            // of the space, or 0.89 and 0.11 on wide screens.
            LayoutParams buw = new LayoutParams(LayoutParams.MATCH_PARENT, 0, wideScreen ? 0.11f : 0.15f);
            lvw.setMargins(0, 0, 0, (int) ((scale < 1 ? 2 : 6) * density));

            LinearLayout w = (LinearLayout) findViewById(ViewIds.syx_buttons);
            // Removing and re-adding the button bar places it after the list in the now vertical
            // parent.
            removeView(w);

            setOrientation(LinearLayout.VERTICAL);
            w.setOrientation(LinearLayout.HORIZONTAL);

            for (int i = 0; i < w.getChildCount(); i++) {
                LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 0.333f);
                // With three buttons of a third width each, the first gets a 4 dp right margin,
                // the middle 4 dp on both sides and the last 4 dp on the left, giving 8 dp gaps.
                lp.setMargins(i == 0 ? 0 : (int)(4*density), 0, i < 2 ? (int)(4*density) : 0, 0);
                w.getChildAt(i).setLayoutParams(lp);
            }

            listView.setLayoutParams(lvw);
            w.setLayoutParams(buw);
            addView(w);
            setVisibility(View.VISIBLE);
        } catch (Exception e) {}
    }

    /**
     * playButton is only assigned in onLayout and nothing here guards against null, so this must
     * be called after the first layout.
     */
    public void lockSending() {
        sendLocked = true;
        playButton.setTextColor(0xff333333);
    }

    /**
     * Zeroing byteCount before finishReceive makes it skip the save step, so this stops recording
     * and discards whatever was buffered.
     */
    public void resetReceive() {
        byteCount = 0;
        receiving = false;
        try {
            messageBuffer.removeAllElements();
        } catch (Exception e) {
        }
        finishReceive();
    }

    /**
     * selectedRow is a database _id; -1 or a deleted id makes loadDataById return null, which
     * shows the toast.
     */
    public void sendSelected() {
        try {
            if (sendLocked) return;
            byte[] data = loadDataById(selectedRow);
            if (data == null || data.length == 0) {
                Toast.makeText(getContext(), "No data! Please select an entry in the list.", Toast.LENGTH_SHORT).show();
                return;
            }
            DeviceUtils.logIfVerbose(2, "Sending " + data.length + " bytes for rowId " + selectedRow);
            // The play button stays tinted until PLY_STOP restores its colour 1000 ms later; the
            // -1 leaves the handler's blink period unchanged.
            playButton.setTextColor(0xff005500);
            ((MIDISubActivity) getContext()).sendBytes(data);
            handler.scheduleDelayed(PLY_STOP, 1000, -1);
        } catch (Exception e) {
        }
    }

    @Override
    public void midiReceived(int src, int ts, byte[] data, long timestamp) {
        try {
            DeviceUtils.logBytesLabeled(2, "Sysex rec " + data.length, data);
            if ((data[0] & 0xFF) == 0xf0) {
                handler.removeMessages(REC_START);
                handler.removeMessages(REC_BLINK);
                handler.removeMessages(REC_STOP);

                state = RECORDING;
                handler.scheduleNow(state);
                handler.scheduleDelayed(REC_STOP, 5000, -1);

                receiving = true;
                byteCount += data.length;
                ++messageCount;
            }

            if ((data[data.length - 1] & 0xFF) == 0xF7) {
                receiving = false;
                handler.scheduleDelayed(REC_STOP, 3000, -1);
            }

            // Chunks are kept only in RECORDING, so data arriving while armed but before the first
            // 0xF0 is dropped; each kept chunk is copied into a new array.
            if (state == RECORDING) {
                byte[] b = new byte[data.length];
                System.arraycopy(data, 0, b, 0, b.length);
                messageBuffer.add(b);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Scans every row for a matching _id; returns null when none matches or the query throws.
     */
    private String queryNameById(int _id) {
        try {
            SQLiteDatabase db = database.getReadableDatabase();
            Cursor c = db.query(SysexDatabase.TDAW_SYSEX, new String[]{"_id", "name"}, null, null, null, null, null);
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                if (id == _id) {
                    return c.getString(c.getColumnIndexOrThrow("name"));
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Detects a horizontal swipe from two events. An ACTION_UP stores time and position; a later
     * non-UP event within 1 s that stays within 24 dp vertically but moves over 80 dp horizontally
     * asks to delete the entry under it. At density 2 that is under 48 px in Y and over 160 px in
     * X. The action argument is used instead of me's own action.
     */
    public void onTouchDelete(MotionEvent me, int action) {
        if (action == MotionEvent.ACTION_UP) {
            lastTouchTime = System.currentTimeMillis();
            touchX = me.getX();
            touchY = me.getY();
            return;
        }
        if (System.currentTimeMillis() - lastTouchTime < 1000 && Math.abs(touchY - me.getY()) < 24 * density && Math.abs(touchX - me.getX()) > 80 * density) {
            // delete item
            final int rowId = (int) listView.pointToRowId((int) me.getX(), (int) me.getY());
            String name = queryNameById(rowId);

            new AlertDialog.Builder(this.getContext())
                    .setTitle("Delete " + name + "?").setMessage("This can not be undone.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                database.deleteById(rowId);
                                // A fresh cursor replaces the old one so the list reflects the
                                // deletion.
                                adapter.swapCursor(database.queryAll());
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {

                            }
                        }
                    })
                    .setNegativeButton("Cancel", null).show();
        }
    }

    /**
     * Cycles the record button: idle arms listening, recording finishes and offers to save, and
     * armed with no message yet cancels.
     */
    public void toggleRecording() {
        try {
            if (state == REC_IDLE) {
                ObjectTunnel.getInstance().openMidiInput().addListener(this);
                // schedule posts REC_START immediately and keeps 750 ms as the period for
                // handleMessage's REC_START/REC_BLINK alternation.
                handler.schedule(REC_START, 750);
                state = REC_START;
                byteCount = 0;
                messageCount = 0;
                // Created on the first arm and reused afterwards; it is emptied on each arm.
                if (messageBuffer == null) messageBuffer = new Vector<byte[]>();
                messageBuffer.removeAllElements();
                receiving = false;
            } else if (state == RECORDING) {
                finishReceive();
            } else {
                // Armed with no message yet: stops listening and restores the idle indicator
                // without offering a save.
                ObjectTunnel.getInstance().openMidiInput().removeListener(this);
                handler.removeMessages(REC_START);
                handler.removeMessages(REC_BLINK);
                recordIndicator.setText("\uf111");
                recordIndicator.setTextColor(0xff888888);
                state = REC_IDLE;
            }
        } catch (Exception e) {
        }
    }


    /**
     * Same full-table scan as queryNameById; returns the matching row's blob or null.
     */
    private byte[] loadDataById(int _id) {
        try {
            SQLiteDatabase db = database.getReadableDatabase();
            Cursor c = db.query(SysexDatabase.TDAW_SYSEX, new String[]{"_id", "data"}, null, null, null, null, null);
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                if (id == _id) {
                    return c.getBlob(c.getColumnIndexOrThrow("data"));
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * insertOrUpdate overwrites an entry with the same name, and the list is then rebound to a
     * fresh cursor.
     */
    public void saveEntry(String name, byte[] data) {
        try {
            database.insertOrUpdate(name, data);
            adapter.swapCursor(database.queryAll());
            adapter.notifyDataSetChanged();
        } catch (Exception e) { e.printStackTrace();
        }
    }

    private void showSaveDialog(final byte[] data) {
        final EditText editText = new EditText(getContext());
        editText.setHint("No Name");
        // The title omits the count for a single message; for example, messageCount 2 with 16
        // bytes gives "Received 2 Messages / 16 Bytes. Save As:".
        new AlertDialog.Builder(this.getContext()).setTitle("Received "+(messageCount == 1 ?"":(messageCount+" Messages / ")) + data.length + " Bytes. Save As:").setView(editText)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            String name = editText.getText().toString();
                            // An empty name is replaced by the current month, day and time, so
                            // unnamed saves made in different seconds get distinct names.
                            if(name == null || name.length() == 0) {
                                name = new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date());
                            }
                            saveEntry(name, data);
                        } catch (Exception e) {
                        }
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Shared by state and by handler message types. Order matters because handleMessage only
     * reschedules codes below RECORDING, so REC_START and REC_BLINK loop while the rest are
     * one-shot.
     */
    private static final int REC_IDLE = 889;
    private static final int REC_START = 890;
    private static final int REC_BLINK = 891;
    private static final int RECORDING = 892;
    private static final int REC_STOP = 893;
    private static final int PLY_STOP = 894;

    /**
     * Bound to the Looper of the thread that constructs the view, so handleMessage's UI updates
     * run on that thread.
     */
    private class MessageHandler extends Handler {
        /**
         * Blink period in ms, set by schedule and by scheduleDelayed when delayType isn't -1.
         */
        private int delay;

        public MessageHandler() {
            super();
        }

        void scheduleNow(int what) {
            schedule(what, 0);
        }

        /**
         * Sends immediately despite the delay argument, which only sets the blink period; any
         * pending message of the same type is removed first.
         */
        void schedule(int what, int delay) {
            Message msg = Message.obtain();
            Bundle b = new Bundle();
            msg.what = what;
            this.delay = delay;
            removeMessages(what);
            sendMessage(msg);
        }

        void scheduleDelayed(int what, int delay, int delayType) {
            Message msg = Message.obtain();
            Bundle b = new Bundle();
            msg.what = what;
            // Stores delayType in delay, which is the period reused when handleMessage
            // reschedules; -1 (one-shot) keeps the running period.
            if (delayType != -1) this.delay = delayType;
            // Replaces any pending message of the same type, so only the latest REC_STOP deadline
            // stands.
            removeMessages(what);
            sendMessageDelayed(msg, delay);
        }

        /**
         * REC_START and REC_BLINK draw the two blink phases, RECORDING draws the steady indicator
         * and PLY_STOP resets the play colour. REC_STOP ends a recording only if state is still
         * RECORDING, so a stale stop after a cancel does nothing.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == REC_START) {
                    recordIndicator.setText("\uf10c");
                    recordIndicator.setTextColor(0xff991111);
                } else if (msg.what == REC_BLINK) {
                    recordIndicator.setTextColor(0xff888888);
                } else if (msg.what == RECORDING) {
                    recordIndicator.setText("\uf111");
                    recordIndicator.setTextColor(0xff991111);
                } else if (msg.what == PLY_STOP) {
                    playButton.setTextColor(0xff888888);
                }

                if (msg.what == REC_STOP && state == RECORDING) {
                    finishReceive();
                }

                // Codes from RECORDING upward are one-shot.
                if (msg.what >= RECORDING) return;

                // A copy is needed because the handled message is recycled after handleMessage
                // returns; the cycle continues until removeMessages cancels REC_START and
                // REC_BLINK.
                Message next = Message.obtain(msg);
                next.what = msg.what == REC_START ? REC_BLINK : REC_START;
                sendMessageDelayed(next, delay);
            } catch (Exception e) {
            }
        }
    }
}
