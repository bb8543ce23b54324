/*
 * A file browser view confined to one root directory, which it learns from the first
 * changeDirectory call. changeDirectory builds the entry list and adapter; onLayout finds the
 * child views and wires clicks, double clicks, swipes and the buttons, which report through
 * FileActionListener action codes (0 chosen, 1 refresh, 2 select, 4 delete check, -1 clear). Image
 * rows get scaled thumbnails cached under the root's "thumbs" folder. The refresh button can start
 * a DirectoryWatcher thread, which reads currentDir, listView and stopped from this view and posts
 * its result back.
 */
package de.sydalin.utils;

import common.DrawableRes;
import common.FontUtil;
import common.IdRes;
import common.LayoutRes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class FileDialogView extends LinearLayout {

	/**
	 * Listener to notify of file actions.
	 */
	public static interface FileActionListener {

		/**
		 * Triggers a custom action on the specified file.
		 * @param file The affected file, may be null.
		 * @return It depends on the action.
		 */
		public int onFileAction(File file, int action);
	}

	/**
	 * Display path of the root, fixed by the first changeDirectory call; other display paths are
	 * built from it.
	 */
	private String rootPath;

	File rootDir, currentDir;

	/**
	 * Static, so the thumbnail folder is shared by every instance and FileAdapter reads it
	 * directly.
	 */
	private static String thumbsDir = "";

	/**
	 * Rows of the current listing; the swipe handler indexes it with the list position.
	 */
	private Vector<File> entries;

	/**
	 * Static pending selection, relative to the current directory; changeDirectory clears it and
	 * onLayout re-applies it once the list exists.
	 */
	private static String selectedPath;

	private FileActionListener listener;

	/**
	 * Checked row from the last single click, or -1 when none.
	 */
	private int selectedPosition = -1;

	private ImageView refreshButton, openButton, selectButton;

	private boolean lightTheme;

	/**
	 * Time of the last single click, used to spot a second click within 400 ms.
	 */
	private long lastClickTime;

	private float density;
	private float touchDownX, touchDownY;
	private long touchDownTime;

	ListView listView;
	private FileAdapter adapter;

	/**
	 * Set by stop() and polled by DirectoryWatcher to end its loop early.
	 */
	boolean stopped;

	public FileDialogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FileDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void startWatching(final int mode) {
		// Poll the current directory for new entries in a background thread.
		final String[] originalContent = currentDir.list();
		final long currentTime = System.currentTimeMillis();

		Thread thread = new Thread(new DirectoryWatcher(this, currentTime, originalContent, mode));
		thread.start();
	}

	/**
	 * Recolours the open and select buttons for the selection state and theme, and always gives
	 * refresh its fixed colour.
	 */
	final void updateButtonTints(boolean itemIsSelected) {

		if (!itemIsSelected) {
			openButton.clearColorFilter();
			openButton.setColorFilter(lightTheme ? 0xff444444 : 0xffdddddd, PorterDuff.Mode.SRC_IN);
			selectButton.clearColorFilter();
			selectButton.setColorFilter(!lightTheme ? 0xffdddddd : 0xff444444, PorterDuff.Mode.SRC_IN);
		} else {
			openButton.clearColorFilter();
			openButton.setColorFilter(lightTheme ? 0xffa0a0a0 : 0xff666666, PorterDuff.Mode.SRC_IN);
			selectButton.clearColorFilter();
			selectButton.setColorFilter(lightTheme ? 0xffa0a0a0 : 0xff666666, PorterDuff.Mode.SRC_IN);
		}

		// Any exception while tinting the refresh button is swallowed, so the earlier tints stay
		// applied.
		try {
			refreshButton.clearColorFilter();
			refreshButton.setColorFilter(!lightTheme ? 0xff666666 : 0xffa0a0a0, PorterDuff.Mode.SRC_IN);
		} catch (Exception e) { }
	}

	private static boolean isFontFile(File file) {
		return file.getName().toLowerCase().endsWith(".otf") || file.getName().toLowerCase().endsWith(".ttf");
	}

	final void onItemChosen(File file) {

		if (file.isDirectory()) {

			// For "..", the path below the root is the parent's absolute path with the root's
			// absolute path cut off, added to rootPath; e.g. root /data/x with rootPath "Files"
			// and currentDir /data/x/a/b gives "Files/a".
			if (file.getName().equals("..")) {
				listener.onFileAction(currentDir.getParentFile(), 0);
				// Passes the root path plus the parent's location below the root as the path.
				changeDirectory(rootPath + currentDir.getParentFile().getAbsolutePath().substring(rootDir.getAbsolutePath().length()), currentDir.getParentFile(), listener);
			} else {
				listener.onFileAction(file, 0);
				// Reopening the root keeps rootPath itself; any other directory gets its name
				// appended to rootPath.
				if (file.equals(rootDir)) {
					changeDirectory(rootPath, file, listener);
				} else {
					changeDirectory(rootPath + "/" + file.getName(), file, listener);
				}
			}

		} else {
			listener.onFileAction(file, 0);
		}
	}

	private static void saveThumbnail(Bitmap bitmap, File file) {
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// Names containing ".jp" are written as JPEG, all others as PNG, both at quality 100.
			bitmap.compress(file.getName().toLowerCase().indexOf(".jp") != -1 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		stopped = true;
	}

	public void changeDirectory(String path, File dir, FileActionListener listener) {

		// A null dir leaves the view and the pending selection untouched.
		if (dir == null) {
			return;
		}

		selectedPath = null;

		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);

		// Only the first call fixes the root; later calls never move it.
		if (rootPath == null) {
			rootPath = path;
			rootDir = dir;
			thumbsDir = rootDir.getAbsolutePath() + "/thumbs";
		}

		// Asking for the root's parent falls back to the root, so navigation cannot leave it.
		if (dir.equals(rootDir.getParentFile())) {
			changeDirectory(rootPath, rootDir, listener);
			return;
		}

		currentDir = dir;

		((TextView) findViewById(IdRes.pathText)).setText(rootPath.indexOf(path) != -1 ? rootPath : path);

		entries = new Vector<File>();
		File[] files = dir.listFiles();

		// A "../" row is added only when the path is more than one character longer than rootPath;
		// e.g. with rootPath "/sdcard/App", "/sdcard/App/fonts" qualifies.
		if (path.length() > rootPath.length() + 1)
			entries.add(new File("../"));

		for (int e = 0; e < files.length; e++) {
			// Directories named "thumbs" in any case are hidden, since they hold the cached
			// thumbnails.
			if (!files[e].isDirectory() || !files[e].getName().equalsIgnoreCase("thumbs")) {
				entries.add(files[e]); 
			}
		}

		adapter = new FileAdapter(getContext(), LayoutRes.item_layout, entries);
		// Before the first layout listView is still null; onLayout then sets the adapter later.
		if (listView != null) {
			listView.setAdapter(adapter);
		}

		this.listener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// The views are looked up and the listeners set only when the layout has changed.
		if (!changed)
			return;

		try {
			density = getResources().getDisplayMetrics().density;

			// The flag is true when night mode is explicitly off; the later "Light theme"
			// block runs when it is true.
			lightTheme = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;

			openButton = (ImageView) findViewById(IdRes.openButton);
			selectButton = (ImageView) findViewById(IdRes.selectButton);
			refreshButton = (ImageView) findViewById(IdRes.refreshButton);

			updateButtonTints(false);

			listView = (ListView) findViewById(IdRes.listView);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			// Posted, because changeDirectory may have built the adapter before listView was
			// found; the pending selection is applied afterwards.
			if (adapter != null) {
				post(new Runnable() {
					@Override
					public void run() {
						try {
							listView.setAdapter(adapter);
							if (selectedPath != null) {
								setSelected(selectedPath);
							}
						} catch (Exception ignored) { }
					}
				});
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					try {
						long now = System.currentTimeMillis();
						// A second click within 400 ms opens the item; lastClickTime is not
						// updated on this path.
						if (now - lastClickTime < 400) {
							onItemChosen((File) adapterView.getAdapter().getItem(position));
							return;
						}
						lastClickTime = now;

						// Clicking the checked row again unchecks it and resets the selection.
						if (position == selectedPosition) {
							listView.clearChoices();
							((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
							updateButtonTints(false);
							listView.setItemChecked(position, false);
							selectedPosition = -1;
							return;
						}

						if (selectedPosition >= 0) {
							listView.setItemChecked(selectedPosition, false);
						}

						selectedPosition = position;
						listView.setItemChecked(selectedPosition, true);
						updateButtonTints(true);

					} catch (Exception ignored) { }
				}
			});

			listView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Moves are ignored; a swipe is judged only from the down and the final event.
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						return false;
					}

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						touchDownTime = System.currentTimeMillis();
						touchDownX = event.getX();
						touchDownY = event.getY();

					} else if (System.currentTimeMillis() - touchDownTime < 1000
							&& Math.abs(touchDownY - event.getY()) < 24 * density
							&& Math.abs(touchDownX - event.getX()) > 80 * density) {

						try {
							final int position = (int) listView.pointToRowId((int)event.getX(), (int)event.getY());

							// Both ends of the swipe must fall on the same row, or nothing
							// happens.
							if (position != (int) listView.pointToRowId((int)touchDownX, (int)touchDownY)) {
								return false;
							}

							// Action 4 lets the listener veto deletion: any nonzero result skips
							// the dialog.
							if (listener.onFileAction(entries.get((int) position), 4) != 0) {
								return false;
							}

							new AlertDialog.Builder(getContext())
							.setTitle("Delete\n" + entries.get((int) position).getName() + "?")
							.setMessage("This can not be undone.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										if (entries.get((int) position).delete()) {
											// Delete thumbnails too.
											try {
												// The cached thumbnail is found by the file's name
												// under the root's "thumbs" folder, where
												// FileAdapter saved it.
												new File(rootDir, "thumbs/" + entries.get((int) position).getName()).delete();
											} catch (Exception ignored) { }

											// Reopening the current directory rebuilds the list
											// without the deleted entry.
											onItemChosen(currentDir);
											updateButtonTints(false);
										}
									} catch (Exception ignored) { }
								}
							})
							.setNegativeButton("Cancel", null)
							.show();

						} catch (Exception ignored) { }
					}
					// Always false, so the list keeps its own scrolling and click handling.
					return false;
				}
			}); 


			// Below KITKAT the refresh button is hidden instead of wired.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				refreshButton.setVisibility(View.GONE);
			} else {
				refreshButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The listener's result picks the watcher mode; zero or less means no
							// watching.
							int mode = listener.onFileAction(null, 1);
							// The flag is reset before watching so that an earlier stop() cannot
							// end the new watcher at once.
							stopped = false;
							if (mode > 0) {
								startWatching(mode);
							}
						} catch (Exception ignored) { }
					}
				});
			}

			openButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// With no checked row nothing opens.
						if (listView.getCheckedItemPosition() < 0)
							return;
						onItemChosen((File) listView.getAdapter().getItem(listView.getCheckedItemPosition()));
					} catch (Exception ignored) { }
				}
			});

			ImageView clearButton = (ImageView) findViewById(IdRes.clearButton);
			if (clearButton != null)  {
				clearButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							listener.onFileAction(null, -1);
						} catch (Exception ignored) { }
					}
				});
			}

			selectButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Action 2 hands the checked file to the listener.
						listener.onFileAction((File) listView.getAdapter().getItem(listView.getCheckedItemPosition()), 2);
					} catch (Exception ignored) { }
				}
			});

			// Light theme.
			if (lightTheme) {
				// Before M the view is painted white; from M on it is left transparent.
				setBackgroundColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? Color.WHITE : Color.TRANSPARENT);
				((ViewGroup) openButton.getParent()).setBackgroundColor(0xfff0f0f0);

				if (clearButton != null) {
					clearButton.clearColorFilter();
					clearButton.setColorFilter(0xff666666, PorterDuff.Mode.SRC_IN); 
				}

				// These fixed greys replace the tints that updateButtonTints set earlier.
				refreshButton.clearColorFilter();
				refreshButton.setColorFilter(0xff666666, PorterDuff.Mode.SRC_IN);

				selectButton.clearColorFilter();
				selectButton.setColorFilter(0xff666666, PorterDuff.Mode.SRC_IN);

				TextView pathText = ((TextView) findViewById(IdRes.pathText));
				pathText.setTextColor(0xff222222);
				((ViewGroup) pathText.getParent()).setBackgroundColor(0xfff0f0f0);
			}

			// The ratio check admits 1280 by 800 (1.6) but not 1920 by 1080 (about 1.78).
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && bottom - top < right - left && (float) (right - left) / (bottom - top) <= 1.6f) {
				// On landscape screens with an aspect ratio up to 1.6 give the bars
				// and the list fixed shares of the height.
				post(new Runnable() {
					@Override
					public void run() {
						try {
							// A height of 0 lets the weight decide, so the two bars take 4% each
							// and the list 92%.
							LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.04f);
							((ViewGroup) findViewById(IdRes.buttonBar)).setLayoutParams(buttonParams);
							// The additional bar is optional.
							LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.04f);
							// Missing optional bars are skipped.
							ViewGroup optionalBar = (ViewGroup) findViewById(IdRes.optionalBar);
							if (optionalBar != null) {
								optionalBar.setLayoutParams(optionParams);
							}
							LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.92f);
							listView.setLayoutParams(listParams);

						} catch (Exception ignored) { }
					}
				});

			} else if (Math.max(bottom - top, right - left) <= 1280 && density > 1) {
				// Add padding around the buttons on small screens with a higher density.
				ViewGroup buttonContainer = (ViewGroup) findViewById(IdRes.buttonBar);
				// The padding is 8 dp per side, e.g. 16 px at density 2.
				buttonContainer.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setIcon(int resId) {
		try {
			ImageView imageView = (ImageView) findViewById(IdRes.iconView);
			imageView.clearColorFilter();
			imageView.setImageResource(resId);

			// Only when night mode is explicitly off is the icon tinted grey.
			if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
				imageView.setColorFilter(0xff555555, PorterDuff.Mode.SRC_IN); 
			}

			((ViewGroup) imageView.getParent()).setVisibility(View.VISIBLE); 

		} catch (Exception ignored) { }		
	}

	public void setOptions(int options) { 
		try {
			// Bit 1 shows refresh, only above API 19; bit 2 shows select; e.g. options 3 shows
			// both on API 21.
			findViewById(IdRes.refreshButton).setVisibility((options & 1) != 0 && Build.VERSION.SDK_INT > 19 ? View.VISIBLE : View.GONE);
			findViewById(IdRes.selectButton).setVisibility((options & 2) != 0 ? View.VISIBLE : View.GONE);

		} catch (Exception ignored) { }
	}

	public void setSelected(String path) {

		if (path == null)
			return;

		// A path with a slash opens its first segment under the root and recurses on the rest;
		// e.g. "fonts/a.ttf" opens rootPath + "/fonts", then selects "a.ttf".
		if (path.indexOf("/") != -1) {
			String child = path.substring(0, path.indexOf("/"));
			changeDirectory(rootPath + "/" + child, new File(rootDir, child), listener);
			setSelected(path.substring(path.indexOf("/") + 1));
			return;
		}

		// Stored after any changeDirectory call, because that call clears it.
		selectedPath = path;

		// onLayout applies the stored path once the list exists.
		if (listView == null || adapter == null) {
			// Postpone until views and adapter are available.
			return;
		}

		for (int a = 0; a < adapter.getCount(); a++) {
			// Compare paths relative to the current directory.
			if (adapter.getItem(a).getAbsolutePath().length() > 3) {
				// The current directory's path and a leading slash are cut off, leaving the entry
				// name, which is compared case-insensitively; every matching row is checked.
				String relative = adapter.getItem(a).getAbsolutePath().substring(currentDir.getAbsolutePath().length()); 

				if (relative.startsWith("/"))
					relative = relative.substring(1);

				if (relative.equalsIgnoreCase(selectedPath)) {
					listView.setItemChecked(a, true);
					listView.setSelection(a);
					updateButtonTints(true);
				}
			}
		}
	}

	/**
	 * Builds one row per file: name, size, date and an icon chosen by type, with image rows
	 * showing a thumbnail.
	 */
	static class FileAdapter extends ArrayAdapter<File> {

		static class ViewHolder {
			ImageView iconView;
			TextView nameView, dateView, sizeView;
		}

		private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		private int layoutResId;

		FileAdapter(Context context, int layoutResId, List<File> files) {
			super(context, 0, files);
			this.layoutResId = layoutResId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final File file = getItem(position);

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// A new row is inflated on every call; convertView is never reused.
			convertView = inflater.inflate(layoutResId, parent, false);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.iconView = (ImageView) convertView.findViewById(IdRes.itemIcon);
			viewHolder.nameView = (TextView) convertView.findViewById(IdRes.itemName);
			viewHolder.dateView = (TextView) convertView.findViewById(IdRes.itemDate);
			TextView extraView = (TextView) convertView.findViewById(IdRes.itemExtra);
			viewHolder.sizeView = (TextView) convertView.findViewById(IdRes.itemSize);

			convertView.setTag(viewHolder);

			if (file == null)
				return convertView;

			// Directories and fonts hide the date line.
			if (file.isDirectory() || isFontFile(file)) {
				((View)viewHolder.dateView.getParent()).setVisibility(View.GONE);
			}

			viewHolder.nameView.setText(file.getName());

			if (!file.isDirectory()) {
				String text;
				String suffix;
				// Bytes are divided by 1024 for kB, then by 1000 above 1000 for mB; e.g. 2,500,000
				// bytes gives about 2441.4 and then "2.4mB".
				float fileSize = (float) file.length() / 1024;
				if (fileSize > 1000) {
					fileSize /= 1000;
					suffix = "mB"; 
				} else {
					suffix = "kB"; 
				}
				// A zero-byte file shows no size and no date.
				if (fileSize > 0) {
					text = String.valueOf(fileSize);
					// The text is cut one digit after the decimal point.
					viewHolder.sizeView.setText(text.substring(0, Math.min(text.indexOf(".") + 2, text.length())) + suffix);
					viewHolder.dateView.setText((dateTimeFormat.format(new java.util.Date(file.lastModified()))));
				}

				String filename = file.getName().toLowerCase();
				// The test has no dot, so any name ending in "xml" or "xma" gets this icon.
				if (filename.endsWith("xml") || filename.endsWith("xma")) {
					viewHolder.iconView.setImageResource(DrawableRes.xml_icon);
				} else if (filename.endsWith(".zip")) {
					viewHolder.iconView.setImageResource(DrawableRes.zip_icon);
				} else if (isFontFile(file)) {
					viewHolder.iconView.setImageResource(DrawableRes.font_icon);
					viewHolder.nameView.setText(FontUtil.displayName(FontUtil.fontNameOf(file.getName())));

				} else if (filename.endsWith(".png") || filename.indexOf(".jp") != -1) {

					final File thumbnailFile = new File(thumbsDir + "/" + file.getName());
					// A cached thumbnail is used as is, and the date keeps the full timestamp.
					if (thumbnailFile.exists()) {
						viewHolder.iconView.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath())));
						return convertView;
					}

					// Decoding is posted, so the row appears before the thumbnail is built.
					convertView.post(new Runnable() {
						@Override
						public void run() {
							try {
								Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
								int origW = bitmap.getWidth();
								int origH = bitmap.getHeight();

								int w, h;
								Bitmap resized;

								// Portrait images get a height of 90 and wide ones a width of 120;
								// e.g. 1000 by 2000 gives 45 by 90, and 4000 by 3000 gives 120 by
								// 90.
								if (origW < origH) {
									w = (int) (origW / ((float) origH / 90));
									h = 90;
									resized = Bitmap.createScaledBitmap(bitmap, w, h, false);

								} else {
									w = 120;
									h = (int) (origH / ((float) origW / 120));
									resized = Bitmap.createScaledBitmap(bitmap, w, h, false);
								}

								viewHolder.iconView.setImageDrawable(new BitmapDrawable(resized));
								saveThumbnail(resized, thumbnailFile);
								// The full image is recycled only when scaling returned a separate
								// bitmap.
								if (resized != bitmap) {
									bitmap.recycle();
								}

								// Once a thumbnail is built, the date is replaced by the day plus
								// the original size in pixels.
								viewHolder.dateView.setText(dateFormat.format(new java.util.Date(file.lastModified())) + ",  " + origW + "*" + origH + "px");

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			} else {
				// The "../" row gets the parent icon; other directories the folder icon.
				if (file.getName().equals("..")) {
					viewHolder.iconView.setImageResource(DrawableRes.parent_icon);
				} else {
					viewHolder.iconView.setImageResource(DrawableRes.folder_icon);
				}
				((View) viewHolder.dateView.getParent()).setVisibility(View.GONE);
			}

			return convertView;
		}
	}

}
