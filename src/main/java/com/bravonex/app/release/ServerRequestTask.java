/*
 * Saves the edited photos as one strip image, side by side when orientation is 1 and stacked
 * otherwise. onSaveStart sizes the strip in clearTempFiles, builds a WideHighRenderTask and runs
 * its getResult on a new thread. It then turns the returned code array, or any thrown error, into
 * a message on uiHandler or workHandler. onSaveError does nothing here.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.os.Message;

import com.bravonex.app.common.AlertHelper;

public class ServerRequestTask extends ReleaseBaseActivity {

    private int orientation = 1;

    public ServerRequestTask(Activity activity, EditImage[] effects, PhotoHandler uiHandler, int orientation) {
        this.activity = activity;
        this.effects = effects;
        this.uiHandler = uiHandler;
        this.orientation = orientation;
    }

    @Override
    public void onSaveStart() {
        // Without photos, message 7 is sent and no thread starts.
        if (effects == null) {
            uiHandler.sendEmptyMessage(7);
            return;
        }

        final WideHighRenderTask task = clearTempFiles();

        uiHandler.sendProgress(8, 1);
        float ratio = (float) maxImageSize / BitmapPool.getDensity(activity);
        task.setOffsets(5f, 5f, ratio);

        (new Thread(new Runnable() {
            public void run() {
                try {
                    String[] code = task.getResult();
                    if (code != null) {
                        // code[0] selects the outcome. "0" with a non-empty path in code[1] sends
                        // progress 95 and scans that file; "1" and "2" forward code[1] to
                        // workHandler as 700 and 701; any other code sends nothing.
                        if (code[0] != null && code[0].equals("0")) {
                            outputPath = code[1];
                            if (outputPath != null && !outputPath.equals("")) {
                                uiHandler.sendProgress(95, 1);
                                scanMediaFile(activity, outputPath);
                            } else {
                                uiHandler.sendEmptyMessage(7);
                            }
                        } else {
                            if (code[0] != null && code[0].equals("1")) {
                                Message msg = Message.obtain();
                                msg.what = 700;
                                msg.obj = code[1];
                                workHandler.sendMessage(msg);
                            } else if (code[0] != null && code[0].equals("2")) {
                                Message msg = Message.obtain();
                                msg.what = 701;
                                msg.obj = code[1];
                                workHandler.sendMessage(msg);
                            }
                        }
                    } else {
                        uiHandler.sendEmptyMessage(7);
                    }
                } catch (OutOfMemoryError e1) {
                    e1.printStackTrace();
                    System.gc();
                    System.gc();
                    // An out-of-memory error at 480 lowers maxImageSize to 320 and sends message 1
                    // to workHandler. At any other size the save ends with message 7.
                    if (maxImageSize == 480) {
                        maxImageSize = 320;
                        workHandler.sendEmptyMessage(1);
                    } else {
                        uiHandler.sendEmptyMessage(7);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Concatenating with an empty string turns a null message into "null", so this
                    // check cannot throw. Messages containing "No space" map to 702, and
                    // everything else maps to 700 plus a report.
                    if (("" + e.getMessage()).contains("No space"))
                        workHandler.sendEmptyMessage(702);
                    else {
                        workHandler.sendEmptyMessage(700);
                        AlertHelper.report(activity, workHandler, e, "WideHighActivity/1");
                    }
                }
            }
        })).start();
    }

    /**
     * Example with orientation 1, three photos and maxImageSize 800: each tile is 800 high and 600
     * wide, and the gaps total 5 x 4 = 20. The strip is therefore 3 x 600 + 20 = 1820 wide and 800
     * + 10 = 810 high. The other orientation swaps the roles, giving 810 x 1820.
     */
    private WideHighRenderTask clearTempFiles() {
        int photo_num = effects.length;
        int out_width_widehigh = maxImageSize;
        int out_height_widehigh = maxImageSize;
        int dest_width_widehigh;
        int dest_height_widehigh;
        int x_space = 5;
        int y_space = 10;
        int all_x_space = x_space * (photo_num + 1);
        if (orientation == 1) {
            dest_height_widehigh = maxImageSize;
            dest_width_widehigh = (int) (dest_height_widehigh * (3.f / 4.f));
            all_x_space = x_space * (photo_num + 1);
            out_height_widehigh = maxImageSize + y_space;
            out_width_widehigh = photo_num * dest_width_widehigh + all_x_space;
        } else {
            dest_width_widehigh = maxImageSize;
            dest_height_widehigh = (int) (dest_width_widehigh * (3.f / 4.f));
            out_width_widehigh = maxImageSize + y_space;
            out_height_widehigh = photo_num * dest_height_widehigh + all_x_space;
        }
        return new WideHighRenderTask(activity, out_width_widehigh, out_height_widehigh, effects, dest_width_widehigh, dest_height_widehigh, orientation,
                getOrientation(), uiHandler);
    }

    @Override
    public void onSaveError(int maxImageSize) {

    }
}
