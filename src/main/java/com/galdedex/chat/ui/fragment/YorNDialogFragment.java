/*
 * Shown in two steps. newInstance stores the listener. Then the four-argument show stores the
 * title, message and an int, and shows the fragment under a fixed tag. onCreateDialog later reads
 * those fields to build an AlertDialog with yes and no buttons.
 */
package com.galdedex.chat.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * Yes/no dialog; its buttons answer the listener with the data it was shown with.
 */
public class YorNDialogFragment extends DialogFragment
{
    public interface OnDialogYorNInputListener
    {
        void onDialogYes(int p_data);
        void onDialogNo(int p_data);
    }

    private OnDialogYorNInputListener m_listener;
    private String m_strTitle;
    private String m_strMessage;
    /**
     * Passed back unchanged by whichever button is pressed, so one listener can tell several
     * questions apart, e.g. by a row id.
     */
    private int m_nData;

    public static YorNDialogFragment newInstance(OnDialogYorNInputListener p_listener)
    {
        YorNDialogFragment w_fragment = new YorNDialogFragment();
        w_fragment.m_listener = p_listener;
        return w_fragment;
    }

    public void show(FragmentManager p_manager, String p_strTitle, String p_strMessage, int p_data)
    {
        m_strTitle = p_strTitle;
        m_strMessage = p_strMessage;
        m_nData = p_data;
        // The fields are set before this call because the dialog is built from them after show.
        show(p_manager, "YorNDialogFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setTitle(m_strTitle)
                .setMessage(m_strMessage)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_listener.onDialogYes(m_nData);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_listener.onDialogNo(m_nData);
                    }
                })
                .create();
    }
}
