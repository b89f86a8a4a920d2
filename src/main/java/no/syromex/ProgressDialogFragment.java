/*
 * Non-cancelable, indeterminate progress dialog wrapped in a DialogFragment so it survives
 * configuration changes. Title and message travel in the arguments Bundle and are read back in
 * onCreateDialog. It is always added under the tag "progressdialog", which callers use to find and
 * remove it.
 */
package no.syromex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class ProgressDialogFragment extends DialogFragment
{
  /**
   * Selects how show commits: normally, or allowing state loss. Any other value shows nothing.
   */
  public static final int COMMIT_T = 0;
  public static final int COMMIT_STATELOSS_T = 1;

  public static ProgressDialogFragment newInstance( String title, String message )
  {
    ProgressDialogFragment frag = new ProgressDialogFragment();

    Bundle args = new Bundle();
    args.putString( "title", title );
    args.putString( "message", message );

    frag.setArguments( args );
    return frag;
  }

  @Override
  @NonNull
  public Dialog onCreateDialog( Bundle savedInstanceState )
  {
    String title = getArguments().getString( "title" );
    String message = getArguments().getString( "message" );

    ProgressDialog dialog = new ProgressDialog( getActivity() );
    dialog.setTitle( title );
    dialog.setMessage( message );
    dialog.setIndeterminate( true );
    dialog.setCancelable( false );
    // The fragment's own cancelable flag is set as well, since DialogFragment applies it to the
    // dialog and would override the dialog setting alone.
    setCancelable( false );
    return dialog;
  }

  public void show( FragmentManager manager )
  {
    show( manager, COMMIT_T );
  }

  public void show( FragmentManager manager, int commit )
  {
    if( commit == COMMIT_T )
    {
      show( manager, "progressdialog" );
    }
    else if( commit == COMMIT_STATELOSS_T )
    {
      // Builds the transaction by hand to use commitAllowingStateLoss, which does not throw when
      // the activity state is already saved.
      FragmentTransaction ft = manager.beginTransaction();
      ft.add( this, "progressdialog" );
      ft.commitAllowingStateLoss();
    }
  }
}
