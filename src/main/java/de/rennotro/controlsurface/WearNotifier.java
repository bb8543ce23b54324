/*
 * Posts notification 666, whose wearable extender holds five action buttons plus Close, each a
 * broadcast PendingIntent to WearActionReceiver. The which argument picks the button set: 1 and 2
 * are fixed transport codes with two icon sets, 3 and 4 are DAW commands and raw MIDI messages
 * read from comma-separated preferences, and 5 is five XML slots. On Android 8.0 and later the
 * notification channel is registered first, and a failure there ends the call without posting. Any
 * later exception is printed and nothing is posted.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

public class WearNotifier {
	/**
	 * Base request code: slots use requestCode+0 to +4 and Close uses requestCode-1. That gives
	 * each button its own PendingIntent, since intents differing only in extras would otherwise
	 * share one and FLAG_UPDATE_CURRENT would hand every button the last extras.
	 */
	private int requestCode = 0;
	/**
	 * Labels are shared by the plain and MMC icon sets, and their index order matches mmcCodes.
	 */
	String[] transportLabels = new String[]{"Rewind", "Play", "Stop", "Record", "Fast Fwd"};
	int[] transportIcons = new int[]{DrawableIds.wtp_rew, DrawableIds.wtp_play, DrawableIds.wtp_pause, DrawableIds.wtp_rec, DrawableIds.wtp_ff};
	int[] mmcIcons = new int[]{DrawableIds.wtp_rew_mmc, DrawableIds.wtp_play_mmc, DrawableIds.wtp_pause_mmc, DrawableIds.wtp_rec_mmc, DrawableIds.wtp_ff_mmc};
	/**
	 * Codes for cases 1 and 2, indexed like transportLabels, so the Play slot carries 503.
	 */
	int[] mmcCodes = new int[]{500, 503, 502, 504, 501};
	
	protected void showWearNotification(Context context, int which) {
		Intent wearIntent;
		PendingIntent pendingWearIntent;
		if(Build.VERSION.SDK_INT >= 26) { // ANDROID_8_0
			try {
				CharSequence name = context.getResources().getString(StringIds.channel_name);
				String description = context.getResources().getString(StringIds.channel_desc);
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				// The channel ID must match the one given to the builder below, or on 8.0 and
				// later the notification is not shown.
				NotificationChannel channel = new NotificationChannel("de.rennotro.tdaw", name, importance);
				channel.setDescription(description);
				// Register the channel with the system. You can't change the importance
				// or other notification behaviors after this.
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(channel);
						
			} catch(Exception e) {
				DeviceUtils.logIfVerbose(-1, "Failed to build notification channel "+e.getMessage());
				return;
			}
		}

		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "de.rennotro.tdaw");
			builder.setSmallIcon(DrawableIds.icon);
			builder.setContentTitle("TouchDAW");
			builder.setContentText("Wearable Controls");
			wearIntent = new Intent(context, WearActionReceiver.class);
			wearIntent.putExtra("NotificationId", 666);
			wearIntent.putExtra("WearAction", 0);
			NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
			pendingWearIntent = PendingIntent.getBroadcast(context, requestCode, wearIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			switch(which) {
			case 1:
			case 2:
				for(int c = 0; c < 5; c++) {
					wearIntent = new Intent(context, WearActionReceiver.class);
					wearIntent.putExtra("NotificationId", 666);
					// WearAction packs slot c into bits 28 and up, which into bits 24 to 27 and
					// the code into the low bits; slot 2 with which 1 gives 0x210001F6.
					wearIntent.putExtra("WearAction", (c << 28)| (which << 24) | mmcCodes[c]);
					pendingWearIntent = PendingIntent.getBroadcast(context, requestCode + c, wearIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					wearableExtender.addAction(new NotificationCompat.Action.Builder(
							which == 1 ? transportIcons[c] : mmcIcons[c], transportLabels[c], pendingWearIntent).build());
				}
				break;
			case 3:
				// Five comma-separated numbers are expected. A shorter list or a non-number throws
				// inside the loop, and the outer catch drops the whole notification.
				String[] cp = PreferenceManager.getDefaultSharedPreferences(context).getString("wtp_cus_daw", "0,0,0,0,0").split(",");
				String[] nms = ObjectTunnel.getDawMap().getCommandNames();
				String[] mds = new String[]{"Arm", "Solo", "Mute", "Edit"};
				for(int c = 0; c < 5; c++) {
					int cd = Integer.parseInt(cp[c]);
					wearIntent = new Intent(context, WearActionReceiver.class);
					wearIntent.putExtra("NotificationId", 666);
					wearIntent.putExtra("WearAction", (c << 28)| (which << 24) | cd);
					pendingWearIntent = PendingIntent.getBroadcast(context, requestCode + c, wearIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					NotificationCompat.Action action;
					// Codes below the command-name count show that name, and the next 32 show
					// Arm/Solo/Mute/Edit for channels 1 to 8. Higher codes show locators. With 10
					// names, code 17 gives Edit Ch.2 and code 42 gives Locator 1.
					if(cd < nms.length)
						action = new NotificationCompat.Action.Builder(DrawableIds.wtp_daw,
								nms[cd], pendingWearIntent).build();
					else if(cd < nms.length + 32)
						action = new NotificationCompat.Action.Builder(DrawableIds.wtp_daw,
								mds[(cd-nms.length)%4]+" Ch."+((cd-nms.length)/4+1), pendingWearIntent).build();
					else
						action = new NotificationCompat.Action.Builder(DrawableIds.wtp_daw,
								"Locator "+(cd-(nms.length+32)+1), pendingWearIntent).build();
					wearableExtender.addAction(action);
				}
				break;
			case 4:
				String[] cps = PreferenceManager.getDefaultSharedPreferences(context).getString("wtp_cus_midi", "0,0,0,0,0").split(",");
				for(int c = 0; c < 5; c++) {
					int cd = Integer.parseInt(cps[c]);
					wearIntent = new Intent(context, WearActionReceiver.class);
					wearIntent.putExtra("NotificationId", 666);
					wearIntent.putExtra("WearAction", (c << 28)| (which << 24) | cd);
					pendingWearIntent = PendingIntent.getBroadcast(context, requestCode + c, wearIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					// The code packs the status in bits 16 to 23 and data bytes in bits 8 to 14
					// and 0 to 6. The label shows as many bytes as getMidiMessageLength reports,
					// so 0x903C05 with a length of 3 reads 90 3C 05.
					int stat = ((cd>>16) & 0xff);
					int size = DeviceUtils.getMidiMessageLength(stat);
					String txt = Long.toHexString(stat).toUpperCase();
					if(size > 1) {
						int data1 = ((cd>>8) & 0x7f);
						txt += (data1 < 0x10 ? " 0" : " ")+Long.toHexString(data1).toUpperCase();
					}
					if(size > 2) {
						int data2 = ((cd) & 0x7f);
						txt += (data2 < 0x10 ? " 0" : " ")+Long.toHexString(data2).toUpperCase();
					}
					wearableExtender.addAction(new NotificationCompat.Action.Builder(DrawableIds.wtp_midi, txt, pendingWearIntent).build());
				}
				break;
			case 5:
				for(int c = 0; c < 5; c++) {
					wearIntent = new Intent(context, WearActionReceiver.class);
					wearIntent.putExtra("NotificationId", 666);
					// XML slots all carry code 0, so only the slot and which bits tell them apart.
					wearIntent.putExtra("WearAction", (c << 28)| (which << 24) | 0);
					pendingWearIntent = PendingIntent.getBroadcast(context, requestCode + c, wearIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					wearableExtender.addAction(new NotificationCompat.Action.Builder(DrawableIds.wtp_xml, "XML "+(c+1), pendingWearIntent).build());
				}
				break;
			}

			wearIntent = new Intent(context, WearActionReceiver.class);
			wearIntent.putExtra("NotificationId", 666);
			wearIntent.putExtra("WearAction", -1);
			// Close sends WearAction -1, which no slot produces, since slot values are built from
			// non-negative fields.
			pendingWearIntent = PendingIntent.getBroadcast(context, requestCode - 1, wearIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			wearableExtender.addAction(new NotificationCompat.Action.Builder(DrawableIds.wtp_close, "Close", pendingWearIntent).build());
			builder.extend(wearableExtender);
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(666, builder.build());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
