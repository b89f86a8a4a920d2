/*
 * Handles crash reports that arrive from outside the Java code: one form wraps a message and a
 * minidump path in a SimaException, the other takes an Error. Each prints the stack trace and,
 * only when an ErrorReporter instance exists, reports it and shows the crash message.
 */
package no.syromex;

public class NativeErrorReporter
{
  void nativeCrashed( String message, String mini_dump_path )
  {
    SimaException e = new SimaException( message, mini_dump_path );
    e.printStackTrace();
    
    ErrorReporter errorReporter = ErrorReporter.getInstance();
    if( errorReporter != null )
    {
      errorReporter.makeErrorReport( e, null );
      errorReporter.showCrashMessage( e );
    }
  }

  void nativeCrashed( Error e )
  {
    e.printStackTrace();

    ErrorReporter errorReporter = ErrorReporter.getInstance();
    if( errorReporter != null )
    {
      errorReporter.makeErrorReport( e, null );
      errorReporter.showCrashMessage( e );
    }
  }
}
