/*
 * Defines a Binder interface for controlling a player service across processes: starting a station
 * by URL and title, stopping, shutting down, and querying the state, stream title, last action and
 * a launch Intent. The Stub runs on the service side: onTransact checks the interface token,
 * dispatches each transaction code to the matching abstract method and writes the result into the
 * reply parcel. The nested proxy runs on the client side and mirrors that: it writes the token and
 * arguments, makes a blocking transact call, rethrows any remote exception and reads the result in
 * the order the stub wrote it. asInterface chooses between handing back the local object and
 * wrapping the binder in a proxy.
 */
package com.mivazo.radio.bosna;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IPlayerService extends IInterface {

   /**
    * Local-side IPC implementation stub class.
    */
   public static abstract class Stub extends Binder implements IPlayerService
   {
      /**
       * Every peer must use this exact
       * string, since it is both the interface token checked per call and the key for local
       * lookup.
       */
      private static final String DESCRIPTOR = "com.mivazo.radio.bosna.IPlayerService";

      /** Construct the stub at attach it to the interface. */
      public Stub()
      {
         // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface return
         // it directly to callers in the same process.
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Cast an IBinder object into an IPlayerService interface,
       * generating a proxy if needed.
       */
      public static IPlayerService asInterface(IBinder obj)
      {
         // A null binder yields null rather than a proxy, so callers must check the result.
         if ((obj==null)) {
            return null;
         }
         // Same-process callers get the Stub itself, so their calls run as plain method calls with
         // no parceling; any other binder is wrapped in a proxy that marshals each call.
         IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
         if (((iin!=null)&&(iin instanceof IPlayerService))) {
            return ((IPlayerService)iin);
         }
         return new PlayerServiceProxy(obj);
      }

      @Override public IBinder asBinder()
      {
         return this;
      }

      @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
      {
         String descriptor = DESCRIPTOR;
         // Only codes in the app-defined call range carry the interface token; system codes such
         // as INTERFACE_TRANSACTION arrive without one, so checking them would fail. A token
         // mismatch throws before any method runs.
         if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(descriptor);
         }
         switch (code)
         {
            case INTERFACE_TRANSACTION:
            {
               // Answers the descriptor query with the same string that is used for the token
               // checks.
               reply.writeString(descriptor);
               return true;
            }
            case TRANSACTION_setLaunchIntent:
            {
               // setLaunchIntent is an out-parameter call: the caller sends no data, the
               // implementation fills a fresh Intent, and the stub sends it back preceded by a
               // presence flag that the proxy reads as an int.
               Intent _arg0;
               _arg0 = new Intent();
               this.setLaunchIntent(_arg0);
               reply.writeNoException();
              IPlayerService.ParcelableWriter.writeParcelable(reply, _arg0, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
               return true;
            }
            case TRANSACTION_getLastAction:
            {
               String _result = this.getLastAction();
               reply.writeNoException();
              reply.writeString(_result);
               return true;
            }
            case TRANSACTION_getStreamTitle:
            {
               String _result = this.getStreamTitle();
               reply.writeNoException();
              reply.writeString(_result);
               return true;
            }
            case TRANSACTION_getState:
            {
               int _result = this.getState();
               reply.writeNoException();
              reply.writeInt(_result);
               return true;
            }
            case TRANSACTION_shutdown:
            {
               this.shutdown();
               reply.writeNoException();
               return true;
            }
            case TRANSACTION_playStation:
            {
               // Arguments are read in the same order the proxy writes them: url first, then
               // title.
               String _arg0;
               _arg0 = data.readString();
               String _arg1;
               _arg1 = data.readString();
               this.playStation(_arg0, _arg1);
               reply.writeNoException();
               return true;
            }
            case TRANSACTION_stop:
            {
               this.stop();
               reply.writeNoException();
               return true;
            }
         }
         // Codes not handled above, including unknown ones, go to the base Binder handling.
         return super.onTransact(code, data, reply, flags);
      }

      private static class PlayerServiceProxy implements IPlayerService
      {
         /**
          * Binder of the service's stub; every call is sent through it, and asBinder returns it,
          * so callers see the remote object rather than the proxy.
          */
         private IBinder remote;

         PlayerServiceProxy(IBinder remote)
         {
            this.remote = remote;
         }

         @Override public IBinder asBinder()
         {
            return remote;
         }

         @Override public void setLaunchIntent(Intent outIntent) throws RemoteException
         {
            // Each proxy call follows the same sequence: obtain two parcels, write the token first
            // so the stub's enforceInterface passes, transact with flag 0 so the call waits for
            // the reply, let readException rethrow any exception thrown remotely, then read the
            // result; both parcels are recycled in finally even when transact or readException
            // throws.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               remote.transact(Stub.TRANSACTION_setLaunchIntent, _data, _reply, 0);
               _reply.readException();
              // The stub writes 1 followed by the Intent's contents, or 0 for no Intent; on 0 the
              // caller's Intent is left as it was. outIntent is filled in place, so it must not be
              // null.
              int _size = _reply.readInt();
              if ((0!=_size)) {
                  outIntent.readFromParcel(_reply);
               }
            }
            finally {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override public String getLastAction() throws RemoteException
         {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            String _result;
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               remote.transact(Stub.TRANSACTION_getLastAction, _data, _reply, 0);
               _reply.readException();
               _result = _reply.readString();
            }
            finally {
               _reply.recycle();
               _data.recycle();
            }
            return _result;
         }

         @Override public String getStreamTitle() throws RemoteException
         {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            String _result;
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               remote.transact(Stub.TRANSACTION_getStreamTitle, _data, _reply, 0);
               _reply.readException();
               _result = _reply.readString();
            }
            finally {
               _reply.recycle();
               _data.recycle();
            }
            return _result;
         }

         @Override public int getState() throws RemoteException
         {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            int _result;
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               remote.transact(Stub.TRANSACTION_getState, _data, _reply, 0);
               _reply.readException();
               // The int is passed through exactly as the service returned it; no range is checked
               // here.
               _result = _reply.readInt();
            }
            finally {
               _reply.recycle();
               _data.recycle();
            }
            return _result;
         }

         @Override public void shutdown() throws RemoteException
         {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               remote.transact(Stub.TRANSACTION_shutdown, _data, _reply, 0);
               _reply.readException();
            }
            finally {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override public void playStation(String url, String title) throws RemoteException
         {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               // url must be written before title, because the stub reads the two strings in that
               // order.
               _data.writeString(url);
               _data.writeString(title);
               remote.transact(Stub.TRANSACTION_playStation, _data, _reply, 0);
               _reply.readException();
            }
            finally {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override public void stop() throws RemoteException
         {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               remote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
               _reply.readException();
            }
            finally {
               _reply.recycle();
               _data.recycle();
            }
         }
      }

      /**
       * Transaction codes are offsets from FIRST_CALL_TRANSACTION shared by stub and proxy, so
       * both ends of a connection must use the same numbering; changing a value breaks any peer
       * that still uses the old one.
       */
      static final int TRANSACTION_setLaunchIntent = (IBinder.FIRST_CALL_TRANSACTION + 6);
      static final int TRANSACTION_getLastAction = (IBinder.FIRST_CALL_TRANSACTION + 2);
      static final int TRANSACTION_getStreamTitle = (IBinder.FIRST_CALL_TRANSACTION + 1);
      static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 5);
      static final int TRANSACTION_shutdown = (IBinder.FIRST_CALL_TRANSACTION + 4);
      static final int TRANSACTION_playStation = (IBinder.FIRST_CALL_TRANSACTION + 0);
      static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 3);
   }

   /**
    * Writes a parcelable preceded by a presence flag (1 = present, 0 = null).
    */
   public static abstract class ParcelableWriter
   {
      /**
       * Used by the stub for the setLaunchIntent reply; the layout it writes is exactly what the
       * proxy's setLaunchIntent reads back.
       */
      static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
         writeParcelableOrNull(parcel, parcelable, flags);
      }

      private static void writeParcelableOrNull(Parcel parcel, Parcelable parcelable, int flags) {
         // A null value writes only the 0 flag and no body, so a reader must check the flag before
         // reading any contents.
         if (parcelable != null) {
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, flags);
         } else {
            parcel.writeInt(0);
         }
      }
   }

   public String getLastAction() throws RemoteException;

   public String getStreamTitle() throws RemoteException;

   public int getState() throws RemoteException;

   public void setLaunchIntent(Intent outIntent) throws RemoteException;

   public void shutdown() throws RemoteException;

   public void playStation(String url, String title) throws RemoteException;

   public void stop() throws RemoteException;
}
