/*
 * Builds and immediately shows a menu dialog with a six-column grid holding three buttons per row,
 * each spanning two columns. The constructor does all the work: it inflates the layout, shows the
 * dialog, adds one MenuButton per entry, then applies immersive flags and the dim amount. The
 * icons and titles arrays carry one extra trailing entry, the alternate for the button whose title
 * matches filterBtns, and status decides whether each button appears and is enabled.
 */
package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;

import de.rennotro.android.widget.MenuButton;

public class MenuDialog extends AlertDialog.Builder {
    private Dialog dialog;

    public MenuDialog(Context context, int[] icons, String[] titles, int[] status, MenuButton.MenuButtonListener listener, float dimAmount, String filterBtns){
        super(context, StyleIds.MenuDialog);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        int w = metrics.widthPixels, h = metrics.heightPixels, shortSide = Math.min(w, h);
        boolean isTablet = shortSide/density >= 600;
        // The last icons entry is the alternate for the filterBtns match, not a regular button;
        // zero there means no alternate, and icon_count leaves it out of the loop.
        boolean hasAlt = icons[icons.length-1] != 0;
        int icon_count = icons.length-1;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(LayoutIds.menu_dialog, null);
        setView(layout);
        dialog = create();
        // The window is shown while not focusable and the flag is cleared only after the immersive
        // flags are applied, so the dialog does not take focus before they are in place.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();

        ViewGroup dlgLayout = (ViewGroup)dialog.findViewById(ViewIds.md_grid);
        ((GridLayout)dlgLayout).setColumnCount(6);
        dlgLayout.setPadding(0, (int)(isTablet ? 32.f : 16.f * density), 0, 0);

        for(int i=0; i<icon_count; i++){
             // A negative status leaves the entry out, zero adds it disabled, and a positive value
             // adds it enabled. Button ids are array indexes, not grid positions.
             if(status[i] >= 0){
                MenuButton btn = new MenuButton(context);
                btn.setId(i);
                btn.setIcon(icons[i]);
                btn.setText(titles[i]);
                btn.setTag(titles[i].toLowerCase().replaceAll(" ", "_"));

                 if(status[i] == 0) btn.setEnabled(false);
                else if(titles[i].equalsIgnoreCase(filterBtns)){
                    // For the title matching filterBtns (ignoring case), a missing alternate shows
                    // the button disabled. Otherwise the button takes the trailing icon, title and
                    // tag and is flagged 1.
                    if (!hasAlt) {
                        btn.setEnabled(false);
                        btn.setMenuButtonListener(listener);
                    } else {
                        btn.setIcon(icons[icons.length - 1]);
                        btn.setText(titles[icons.length - 1]);
                        btn.setTag(titles[icons.length - 1].toLowerCase().replaceAll(" ", "_"));
                        btn.setFlags(1);
                        btn.setMenuButtonListener(listener);
                    }
                } else {
                    btn.setEnabled(true);
                    btn.setMenuButtonListener(listener);
                }

                GridLayout.LayoutParams prms = new GridLayout.LayoutParams();
                prms.width = (int)(90.f * density);
                prms.height = GridLayout.LayoutParams.WRAP_CONTENT;
                if (isTablet) prms.setMargins((int) (20 * density), (int) (12 * density), (int) (20 * density), (int) (16 * density));
                else prms.setMargins((int) (4 * density), (int) (4 * density), (int) (4 * density), (int) (8 * density));
                prms.rowSpec = GridLayout.spec(i / 3, 1);

                // Full rows cover the first (icon_count/3)*3 entries in column pairs 0-1, 2-3 and
                // 4-5. With icon_count 8, indexes 0 to 5 are regular and 6 and 7 are leftovers.
                if(i < (icon_count/3)*3){ //behandle regelmäßig
                    prms.columnSpec = GridLayout.spec((i % 3) * 2, 2);
                } else if(icon_count % 3 == 1) {//wenn spalte einer zentriere
                    // One leftover: a 2 px high spacer fills columns 0-1 and the button takes
                    // columns 2-3, which centres it.
                    GridLayout.LayoutParams prs = new GridLayout.LayoutParams(GridLayout.spec(i, 1), GridLayout.spec(0, 2));
                    prs.width = prms.width;
                    prs.height = 2;
                    dlgLayout.addView(new View(context), prs);
                    prms.columnSpec = GridLayout.spec(2, 2);
                } else {//wenn spalte 2, dann 1/2-Abstand nach 0
                    // Two leftovers: the first gets a 50 dp spacer in column 0 and takes columns
                    // 1-2, and the last takes columns 3-4.
                    if(i != icon_count-1){
                        GridLayout.LayoutParams prs = new GridLayout.LayoutParams(GridLayout.spec(i, 1), GridLayout.spec(0, 1));
                        prs.width = (int)(50.f * density);
                        prs.height = 2;
                        dlgLayout.addView(new View(context), prs);
                    }
                    prms.columnSpec = GridLayout.spec(i == icon_count-1 ? 3 : 1, 2);
                }

                dlgLayout.addView(btn, prms);
            }
        }

        // Below API 21 each nested ViewGroup of the decor view gets a transparent background.
        // Exceptions are only printed.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                clearBackgrounds((ViewGroup)dialog.getWindow().getDecorView());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().setDimAmount(dimAmount);

        //landscape phones...
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            dialog.findViewById(ViewIds.md_grid).setPadding(0, (int) (25.f * context.getResources().getDisplayMetrics().density), 0, 0);
        }
    }

    public Dialog getDialog(){
        return this.dialog;
    }

    /**
     * Walks the tree depth first, giving each ViewGroup child a transparent ColorDrawable; plain
     * child views keep their backgrounds.
     */
    private void clearBackgrounds(ViewGroup view){
        for(int c=0; c<view.getChildCount(); c++){
            if(view.getChildAt(c) instanceof ViewGroup) {
                view.getChildAt(c).setBackgroundDrawable(new ColorDrawable(0));
                clearBackgrounds((ViewGroup) view.getChildAt(c));
            }
        }
    }
}
