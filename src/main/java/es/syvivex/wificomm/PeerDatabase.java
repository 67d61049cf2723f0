package es.syvivex.wificomm;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

/**
 * Stores per-peer mute and silence flags in SQLite, one row per peer id. The schema version is
 * kept in the default shared preferences under "DATABASE_VERSION", not in SQLite.
 */
public final class PeerDatabase
{
	String databaseName = "wificommdb";
	String peersTable = "peers";
	String idColumn = "id";
	String muteColumn = "mute";
	String silenceColumn = "silence";

	String wifiTable = "wifi";
	String ssidColumn = "ssid";
	String autoconnectColumn = "autoconect";
	String autostartColumn = "autostart";
	String favoriteColumn = "favorite";

	Wificomm_Service service;
	SQLiteDatabase database;
	SharedPreferences preferences;

	/**
	 * findPeer returns a Peer with this id when no row matches, and savePeer checks for it to
	 * choose between insert and update.
	 */
	String unlocatedId = "NOT_LOCATED";

	PeerDatabase(Wificomm_Service in)
	{
		service = in;
		preferences = PreferenceManager.getDefaultSharedPreferences(service);

		database = service.openOrCreateDatabase(
				databaseName,
				android.content.Context.MODE_PRIVATE,
				null);

		// The tables are created only when no version has been stored yet (0). Once 1 is recorded,
		// this whole block is skipped.
		if (preferences.getInt("DATABASE_VERSION",0) != 1)
		{
			if (preferences.getInt("DATABASE_VERSION",0) == 0)
			{
				database.execSQL("CREATE TABLE IF NOT EXISTS " + peersTable
						+ " ( "
						+ idColumn + " TEXT,"
						+ muteColumn + " TEXT,"
						+ silenceColumn + " TEXT"
						+ ");");

				database.execSQL("CREATE TABLE IF NOT EXISTS " + wifiTable
						+ " ( "
						+ ssidColumn + " TEXT,"
						+ autoconnectColumn + " TEXT,"
						+ autostartColumn + " TEXT,"
						+ favoriteColumn + " TEXT"
						+ ");");

				// The version is written after both CREATE statements, so the next start does not
				// run them again.
				preferences.edit().putInt("DATABASE_VERSION", 1).apply();
			}
		}
	}

	/**
	 * Flags are stored as the strings "true" or "false" because every column is TEXT. A peer not
	 * found gets a new row; otherwise every row with that id is updated.
	 */
	final void savePeer(Peer peer)
	{
		String mute = "false";
		if (peer.micMuted) mute = "true";

		String silence = "false";
		if (peer.silenced) silence = "true";

		Peer storedPeer = findPeer(peer.id);
		if (storedPeer.id.equals(unlocatedId))
		{
			ContentValues values = new ContentValues();
			values.put(idColumn, peer.id);
			values.put(muteColumn, mute);
			values.put(silenceColumn, silence);
			database.insert(peersTable, null, values);
		}
		else
		{
			ContentValues values = new ContentValues();
			values.put(idColumn, peer.id);
			values.put(muteColumn, mute);
			values.put(silenceColumn, silence);
			database.update(peersTable, values, idColumn + " = ?",
					new String[] { String.valueOf(peer.id) });
		}
	}

	/**
	 * With no match the Peer has id unlocatedId and both flags true. Otherwise it is built from
	 * the first row of the result.
	 */
	final Peer findPeer(String peerId)
	{
		Peer result = new Peer(unlocatedId, "true", "true");

		String[] fields =
				{
						idColumn,
						muteColumn,
						silenceColumn
				};

		String order = idColumn + " DESC";

		Cursor cursor = database.query(
				peersTable, //Nombre de la tabla
				fields,//Lista de Columnas a Consultar
				idColumn + " = ?",//Columnas para la clausula WHERE
				new String[] { String.valueOf(peerId) },//Valores a comparar
				null,//Agrupar con GROUP BY
				null,//Condicion HAVING para GROUP BY
				order);

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			result = new Peer(cursor.getString(0), cursor.getString(1), cursor.getString(2));
		}
		cursor.close();

		return result;
	}
}
