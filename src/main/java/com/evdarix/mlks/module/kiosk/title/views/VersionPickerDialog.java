/*
 * Shows a dialog listing the names of the given KCVersion results and hands the tapped version to
 * a callback. The label list is filled in the iteration order of the results, so a tapped row
 * index maps straight back to the same RealmResults position. A cancel button, tinted with the
 * theme primary colour, closes the dialog without a callback.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.content.Context;
import android.content.DialogInterface;

import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.mlks.R;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class VersionPickerDialog{

    public interface VersionSelectedListener{
        void onVersionSelected(KCVersion version);

    }

    public static void showVersionPicker(Context baseActivity, final RealmResults<KCVersion> versions,
                                         final VersionSelectedListener listener){
        // Labels are collected into a list first because setItems takes an array of CharSequence.
        final List<CharSequence> items = new ArrayList<>();
        for(KCVersion version: versions){
            items.add(version.getName());
        }
        // -2 is the negative (cancel) button of the shown dialog
        new android.support.v7.app.AlertDialog.Builder(baseActivity).setTitle(baseActivity.getString(R.string.ks_kiosk_version_picker_title))
                .setItems(items.toArray(new CharSequence[items.size()]),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                // A null listener is accepted, and a tap then only closes the list
                                // dialog.
                                if(listener != null){
                                    // which is the tapped row index, so it picks the right version
                                    // only while the results keep the size and order they had when
                                    // the labels were built.
                                    listener.onVersionSelected(versions.get(which));
                                }
                            }
                        }).setNegativeButton(baseActivity.getString(R.string.ks_kiosk_version_picker_cancel), null).show().getButton(-2).
                setTextColor(android.support.v4.content.ContextCompat.getColor(baseActivity, R.color.theme_primary));
    }
}
