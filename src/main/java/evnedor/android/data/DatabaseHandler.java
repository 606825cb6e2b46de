/*
 * Keeps the app's received and sent clips, album items, calendar links, phone confirmations, video
 * records, students and attendance records in one SQLite database, through a single
 * SQLiteOpenHelper shared by way of getInstance. onCreate builds the current schema from the
 * CREATE strings below, and onUpgrade moves an older database forward block by block, reusing
 * several of those same strings. The data methods, except existsCalendarEvent, are synchronized on
 * the instance and open and close the database inside each call. Private helpers take an already
 * open SQLiteDatabase, so multi-step work such as insertRegistro and sincAlunos runs on one
 * handle. Enum fields are stored by their ordinal, except the sent clip's Tipo, which is stored
 * through getValue().
 */
package evnedor.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import evnedor.android.core.StoredFile;
import evnedor.android.utils.DateUtils;
import evnedor.android.utils.DbUtils;
import evnedor.commons.utils.ValueComparator;
import evnedor.core.enums.ClipEntradaSaida;
import evnedor.core.enums.ClipStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Access goes through getInstance because the constructor is private, so the whole process shares
 * one helper and its synchronized methods serialize all reads and writes on that object.
 */
public class DatabaseHandler  extends SQLiteOpenHelper {
	/**
	 * Log tag for the upgrade warning and the downgrade message.
	 */
	private static final String TAG = "DatabaseHandler";
	
	/**
	 * The shared helper, created lazily on the first getInstance call and kept for the life of the
	 * process.
	 */
	private static DatabaseHandler instance = null;
	
	/**
	 * Matches a student against a stored id when removeOlds decides which rows have disappeared
	 * from a sync.
	 */
	private final AlunoComparator alunoComparator = new AlunoComparator();
	
    // Database Version
    private static final int DATABASE_VERSION = 23;
 
    // Database Name
    private static final String DATABASE_NAME = "EvneDor";
    
    // Tabela Clips Recebidos
    private static final String CLIPS_RECEBIDOS_TABLE_NAME = "ClipsRecebidos";
    /**
     * ID has no AUTOINCREMENT here, so received clips keep the id the caller supplies through
     * getId() rather than one generated by SQLite.
     */
    private static final String CLIPS_RECEBIDOS_ID = "ID";
    private static final String CLIPS_RECEBIDOS_DATA_ENTREGA = "DataEntrega";
    private static final String CLIPS_RECEBIDOS_GRUPO = "Grupo";
    private static final String CLIPS_RECEBIDOS_GRUPO_TIPO = "GrupoTipo";
    private static final String CLIPS_RECEBIDOS_GRUPO_NOME = "GrupoNome";
    private static final String CLIPS_RECEBIDOS_CABECALHO_EVENTO = "CabecalhoEvento";
    private static final String CLIPS_RECEBIDOS_EVENTO_DATA = "EventoData";
    private static final String CLIPS_RECEBIDOS_STATUS = "Status";
    private static final String CLIPS_RECEBIDOS_MENSAGEM = "Mensagem";
    private static final String CLIPS_RECEBIDOS_EVENTO_LOC_ADDRESS = "EventoLocAddress";
    private static final String CLIPS_RECEBIDOS_ESCOLA_NOME = "EscolaNome";
    private static final String CLIPS_RECEBIDOS_LEMBRETES = "Lembretes";
    private static final String CLIPS_RECEBIDOS_LEMBRETE_HORARIO_SEMANA = "HorSemana";
    private static final String CLIPS_RECEBIDOS_LEMBRETE_HORARIO_FIM = "HorFim";
    private static final String CLIPS_RECEBIDOS_CREATION_DATE = "CreationDate";
    /**
     * Current ClipsRecebidos shape, used as is by onCreate; databases older than version 10 reach
     * the same columns through the ALTER TABLE steps in onUpgrade instead.
     */
    private static final String CLIPS_RECEBIDOS_TABLE_CREATE =
            "CREATE TABLE " + CLIPS_RECEBIDOS_TABLE_NAME + " (" 
    		+ CLIPS_RECEBIDOS_ID + " INTEGER PRIMARY KEY, "
            + " " + CLIPS_RECEBIDOS_DATA_ENTREGA + " INTEGER, "
    		+ CLIPS_RECEBIDOS_GRUPO + " INTEGER, "
    		+ CLIPS_RECEBIDOS_GRUPO_TIPO + " INTEGER, "
    		+ CLIPS_RECEBIDOS_GRUPO_NOME + " TEXT, "
    		+ CLIPS_RECEBIDOS_CABECALHO_EVENTO + " INTEGER, "
    		+ CLIPS_RECEBIDOS_EVENTO_DATA + " INTEGER, "
            + CLIPS_RECEBIDOS_STATUS + " INTEGER, "
            + CLIPS_RECEBIDOS_MENSAGEM + " TEXT, "
            + CLIPS_RECEBIDOS_EVENTO_LOC_ADDRESS + " TEXT, "
            + CLIPS_RECEBIDOS_ESCOLA_NOME + " TEXT, "
            + CLIPS_RECEBIDOS_LEMBRETES + " INTEGER, "
            + CLIPS_RECEBIDOS_LEMBRETE_HORARIO_SEMANA + " INTEGER, "
            + CLIPS_RECEBIDOS_LEMBRETE_HORARIO_FIM + " INTEGER, "
            + CLIPS_RECEBIDOS_CREATION_DATE + " INTEGER " 
            + "); ";

    // Tabela Clips Enviados
    private static final String CLIPS_ENVIADOS_TABLE_NAME = "ClipsEnviados";
    private static final String CLIPS_ENVIADOS_ID = "ID";
    private static final String CLIPS_ENVIADOS_TIPO = "Tipo";
    private static final String CLIPS_ENVIADOS_MENSAGEM = "Mensagem";
    private static final String CLIPS_ENVIADOS_DATA = "Data";
    private static final String CLIPS_ENVIADOS_RESPONSAVEL = "Responsavel";
    private static final String CLIPS_ENVIADOS_GRUPO = "Grupo";
    private static final String CLIPS_ENVIADOS_ALUNO = "Aluno";
    private static final String CLIPS_ENVIADOS_FEED_TYPE = "FeedType";
    private static final String CLIPS_ENVIADOS_ARQUIVO = "Arquivo";
    private static final String CLIPS_ENVIADOS_HASH = "Hash";
    private static final String CLIPS_ENVIADOS_GDOC_ID = "GDocId";
    private static final String CLIPS_ENVIADOS_STATUS = "Status";
    private static final String CLIPS_ENVIADOS_MOTIVO = "Motivo";
    private static final String CLIPS_ENVIADOS_STATUS_ENVIADO = "StatusEnviado";
    private static final String CLIPS_ENVIADOS_LAST_SEND = "LastSend";
    private static final String CLIPS_ENVIADOS_TURMAS = "Turmas";
    private static final String CLIPS_ENVIADOS_CREATION_DATE = "CreationDate";
    private static final String CLIPS_ENVIADOS_STORAGE = "Storage";
    private static final String CLIPS_ENVIADOS_RESPONSAVEL_ID = "ResponsavelId";
    private static final String CLIPS_ENVIADOS_CATEGORIA = "Categoria";
    private static final String CLIPS_ENVIADOS_AGRUPAMENTO = "Agrupamento";
    private static final String CLIPS_ENVIADOS_VIMEO_PRIVATE_ID = "VimeoPrivateId";
    private static final String CLIPS_ENVIADOS_TRANSCODE_START = "TranscodeStart";
    private static final String CLIPS_ENVIADOS_TRANSCODE_COUNT = "TranscodeCount";
    
    
    /**
     * Current ClipsEnviados shape. onCreate uses it, and the version 12 step in onUpgrade also
     * rebuilds the table from it, so adding a column here also changes what that step produces.
     * ResumeUrl and Escola appear only as literals and have no constant.
     */
    private static final String CLIPS_ENVIADOS_TABLE_CREATE =
            "CREATE TABLE " + CLIPS_ENVIADOS_TABLE_NAME + " (" 
            + CLIPS_ENVIADOS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + " " + CLIPS_ENVIADOS_TIPO + " INTEGER, "
            + CLIPS_ENVIADOS_MENSAGEM + " TEXT, "
            + CLIPS_ENVIADOS_DATA + " INTEGER, "
            + CLIPS_ENVIADOS_RESPONSAVEL + " INTEGER, "
            + CLIPS_ENVIADOS_GRUPO + " INTEGER, "
            + CLIPS_ENVIADOS_ALUNO + " INTEGER, "
            + CLIPS_ENVIADOS_FEED_TYPE + " INTEGER, "
            + CLIPS_ENVIADOS_ARQUIVO + " TEXT, "    
            + CLIPS_ENVIADOS_HASH + " TEXT, "
            + CLIPS_ENVIADOS_GDOC_ID + " TEXT, "
            + CLIPS_ENVIADOS_STATUS + " INTEGER, "
            + CLIPS_ENVIADOS_MOTIVO + " TEXT, "
            + "ResumeUrl" + " TEXT, "
            + CLIPS_ENVIADOS_STATUS_ENVIADO + " INTEGER, "
            + CLIPS_ENVIADOS_LAST_SEND + " INTEGER, "
            + CLIPS_ENVIADOS_TURMAS + " TEXT, "
            + CLIPS_ENVIADOS_CREATION_DATE + " INTEGER, "
            + CLIPS_ENVIADOS_STORAGE + " INTEGER, "
            + "Escola" + " INTEGER, "
            + CLIPS_ENVIADOS_RESPONSAVEL_ID + " INTEGER, "
            + CLIPS_ENVIADOS_CATEGORIA + " INTEGER, "
            + CLIPS_ENVIADOS_AGRUPAMENTO + " INTEGER, "
            + CLIPS_ENVIADOS_VIMEO_PRIVATE_ID + " TEXT, "
            + CLIPS_ENVIADOS_TRANSCODE_START + " INTEGER, "
            + CLIPS_ENVIADOS_TRANSCODE_COUNT + " INTEGER"
            + "); ";
    
    // Tabela ClipAlbum
    private static final String CLIP_ALBUM_TABLE_NAME = "ClipAlbum";
    /**
     * ClipAlbum rows belong to a sent clip through Clip, and Indice orders them within that clip.
     */
    private static final String CLIP_ALBUM_CLIP = "Clip";
    private static final String CLIP_ALBUM_INDICE = "Indice";
    private static final String CLIP_ALBUM_ARQUIVO = "Arquivo";
    private static final String CLIP_ALBUM_NAME = "Name";
    private static final String CLIP_ALBUM_HASH = "Hash";
    private static final String CLIP_ALBUM_TYPE = "Type";
    private static final String CLIP_ALBUM_STORAGE = "Storage";
    private static final String CLIP_ALBUM_GDOC_ID = "GDocId";
    private static final String CLIP_ALBUM_VIMEO_PRIVATE_ID = "VimeoPrivateId";
    private static final String CLIP_ALBUM_STATUS = "Status";
    private static final String CLIP_ALBUM_TRANSCODE_START = "TranscodeStart";
    private static final String CLIP_ALBUM_TRANSCODE_COUNT = "TranscodeCount";
    private static final String CLIP_ALBUM_STORAGE_SPACE = "StorageSpace";
    
    /**
     * The composite key (Clip, Indice) is the address used by all the ClipAlbum update methods.
     * Because the version 19 step creates this table from this string, StorageSpace is already
     * present when the later ALTER in onUpgrade runs.
     */
    private static final String CLIP_ALBUM_TABLE_CREATE =
            "CREATE TABLE " + CLIP_ALBUM_TABLE_NAME + " (" 
            + CLIP_ALBUM_CLIP + " INTEGER, "
            + CLIP_ALBUM_INDICE + " INTEGER, "
            + " " + CLIP_ALBUM_ARQUIVO + " TEXT, "
            + CLIP_ALBUM_NAME + " TEXT, "
            + CLIP_ALBUM_HASH + " TEXT, "
            + CLIP_ALBUM_TYPE + " INTEGER, "
            + " " + CLIP_ALBUM_STORAGE + " INTEGER, "
            + CLIP_ALBUM_GDOC_ID + " TEXT, "
            + CLIP_ALBUM_VIMEO_PRIVATE_ID + " TEXT, "
            + CLIP_ALBUM_STATUS + " INTEGER, "
            + CLIP_ALBUM_TRANSCODE_START + " INTEGER, "
            + CLIP_ALBUM_TRANSCODE_COUNT + " INTEGER, "
            + CLIP_ALBUM_STORAGE_SPACE + " INTEGER, "
            + "PRIMARY KEY (" + CLIP_ALBUM_CLIP + ", " + CLIP_ALBUM_INDICE + ")"
             + "); ";
    
    // Tabela CalendarEvents
    private static final String CALENDAR_EVENTS_TABLE_NAME = "CalendarEvents";
    private static final String CALENDAR_EVENTS_CLIP = "Clip";
    private static final String CALENDAR_EVENTS_EVENTO = "Evento";
    /**
     * Clip is the primary key, so each clip maps to at most one calendar event.
     */
    private static final String CALENDAR_EVENTS_TABLE_CREATE =
            "CREATE TABLE " + CALENDAR_EVENTS_TABLE_NAME + " (" 
            + CALENDAR_EVENTS_CLIP + " INTEGER PRIMARY KEY, "
            + " " + CALENDAR_EVENTS_EVENTO + " INTEGER "
             + "); ";
    
    // Tabela Phone Numbers - Confirmação de números de telefone
    private static final String CONFIRM_PHONE_NUMBER_TABLE_NAME = "ConfirmPhoneNumber";
    /**
     * Only onUpgrade refers to the Tester table, creating it in the version 10 step and dropping
     * it in the version 21 step; onCreate never creates it.
     */
    private static final String CONFIRM_PHONE_NUMBER_TESTER_TABLE_NAME = "ConfirmPhoneNumberTester";
    private static final String CONFIRM_PHONE_NUMBER_BETA_TABLE_NAME = "ConfirmPhoneNumberBeta";
    private static final String CONFIRM_PHONE_NUMBER_RC_TABLE_NAME = "ConfirmPhoneNumberRC";
    private static final String CONFIRM_PHONE_NUMBER_CODIGO = "Codigo";
    private static final String CONFIRM_PHONE_NUMBER_PHONE = "Phone";
    private static final String CONFIRM_PHONE_NUMBER_TOKEN = "Token";
    /**
     * The three confirmation tables currently created share the same three columns, so
     * ConfirmPhoneNumber can be built from a cursor on any of them.
     */
    private static final String CONFIRM_PHONE_NUMBER_TABLE_CREATE =
            "CREATE TABLE " + CONFIRM_PHONE_NUMBER_TABLE_NAME + " (" 
            + CONFIRM_PHONE_NUMBER_CODIGO + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CONFIRM_PHONE_NUMBER_PHONE + " TEXT, "
            + CONFIRM_PHONE_NUMBER_TOKEN + " TEXT "
            + "); ";
    private static final String CONFIRM_PHONE_NUMBER_TESTER_TABLE_CREATE =
            "CREATE TABLE " + CONFIRM_PHONE_NUMBER_TESTER_TABLE_NAME + " (" 
            + CONFIRM_PHONE_NUMBER_CODIGO + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CONFIRM_PHONE_NUMBER_PHONE + " TEXT, "
            + CONFIRM_PHONE_NUMBER_TOKEN + " TEXT "
            + "); ";
    private static final String CONFIRM_PHONE_NUMBER_BETA_TABLE_CREATE =
            "CREATE TABLE " + CONFIRM_PHONE_NUMBER_BETA_TABLE_NAME + " (" 
            + CONFIRM_PHONE_NUMBER_CODIGO + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CONFIRM_PHONE_NUMBER_PHONE + " TEXT, "
            + CONFIRM_PHONE_NUMBER_TOKEN + " TEXT "
            + "); ";
    private static final String CONFIRM_PHONE_NUMBER_RC_TABLE_CREATE =
            "CREATE TABLE " + CONFIRM_PHONE_NUMBER_RC_TABLE_NAME + " (" 
            + CONFIRM_PHONE_NUMBER_CODIGO + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CONFIRM_PHONE_NUMBER_PHONE + " TEXT, "
            + CONFIRM_PHONE_NUMBER_TOKEN + " TEXT "
            + "); ";

    // Tabela VideoController
    private static final String VIDEO_CONTROLLER_TABLE_NAME = "VideoController";
    private static final String VIDEO_CONTROLLER_HASH = "Hash";
    private static final String VIDEO_CONTROLLER_ID = "ID";
    private static final String VIDEO_CONTROLLER_STORAGE = "Storage";
    private static final String VIDEO_CONTROLLER_VIMEO_PRIVATE_ID = "VimeoPrivateId";
    /**
     * Hash is the primary key, so there is one stored-file record per hash.
     */
    private static final String VIDEO_CONTROLLER_TABLE_CREATE =
            "CREATE TABLE " + VIDEO_CONTROLLER_TABLE_NAME + " (" 
            + VIDEO_CONTROLLER_HASH + " TEXT PRIMARY KEY, "
            + VIDEO_CONTROLLER_ID + " TEXT, "
            + VIDEO_CONTROLLER_STORAGE + " INTEGER, "
            + VIDEO_CONTROLLER_VIMEO_PRIVATE_ID + " TEXT"
            + "); ";
    
    // Tabela Alunos
    private static final String ALUNOS_TABLE_NAME = "Alunos";
    private static final String ALUNOS_ID = "Id";
    private static final String ALUNOS_NOME = "Nome";
    private static final String ALUNOS_CARTEIRINHA = "Carteirinha";
    private static final String ALUNOS_FOTO = "Foto";
    /**
     * Student ids come from the caller, since sincAlunos mirrors an external list, and Carteirinha
     * is indexed because insertRegistro looks students up by it.
     */
    private static final String ALUNOS_TABLE_CREATE =
            "CREATE TABLE " + ALUNOS_TABLE_NAME + " (" 
            + ALUNOS_ID + " INTEGER NOT NULL PRIMARY KEY, "
            + ALUNOS_NOME + " TEXT NOT NULL, "
            + ALUNOS_CARTEIRINHA + " TEXT, "
            + ALUNOS_FOTO + " INTEGER"
            + "); ";

    // Tabela Registros
    private static final String REGISTROS_TABLE_NAME = "Registros";
    private static final String REGISTROS_ID = "Id";
    private static final String REGISTROS_ALUNO = "Aluno";
    private static final String REGISTROS_DATA = "Data";
    private static final String REGISTROS_SENTIDO = "Sentido";
    private static final String REGISTROS_STATUS = "Status";
    /**
     * Each attendance record stores the student id, the time, the direction (ClipEntradaSaida
     * ordinal) and the send state (RegistroStatus ordinal), all NOT NULL.
     */
    private static final String REGISTROS_TABLE_CREATE =
            "CREATE TABLE " + REGISTROS_TABLE_NAME + " (" 
            + REGISTROS_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
            + REGISTROS_ALUNO + " INTEGER NOT NULL, "
            + REGISTROS_DATA + " INTEGER NOT NULL, "
            + REGISTROS_SENTIDO + " INTEGER NOT NULL, "
            + REGISTROS_STATUS + " INTEGER NOT NULL"
            + "); ";


	/**
	 * Only the first call's context is used to build the helper; later calls get the same instance
	 * whatever context they pass.
	 */
	public static synchronized DatabaseHandler getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHandler(context);
		}
		return instance;
	}
    /**
     * Passing DATABASE_VERSION makes SQLiteOpenHelper call onCreate for a new file, or onUpgrade
     * or onDowngrade when the stored version differs.
     */
    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Builds the current schema in one pass. ClipAlbum is created with StorageSpace already
    	// included, so a fresh install never needs the upgrade steps.
    	db.execSQL(CLIPS_RECEBIDOS_TABLE_CREATE);
    	db.execSQL(CLIPS_ENVIADOS_TABLE_CREATE);
    	db.execSQL(CLIP_ALBUM_TABLE_CREATE);
    	db.execSQL(CALENDAR_EVENTS_TABLE_CREATE);
    	db.execSQL(CONFIRM_PHONE_NUMBER_TABLE_CREATE);
    	db.execSQL(CONFIRM_PHONE_NUMBER_BETA_TABLE_CREATE);
    	db.execSQL(CONFIRM_PHONE_NUMBER_RC_TABLE_CREATE);
    	db.execSQL(VIDEO_CONTROLLER_TABLE_CREATE);
    	db.execSQL(ALUNOS_TABLE_CREATE);
    	db.execSQL(REGISTROS_TABLE_CREATE);
		// The same four indexes are also created in the version 13 step of onUpgrade, and the two
		// places must stay in step.
		db.execSQL("CREATE INDEX Registros_idx_1 ON " + REGISTROS_TABLE_NAME + "(" + REGISTROS_ALUNO + ");");
		db.execSQL("CREATE INDEX Registros_idx_2 ON " + REGISTROS_TABLE_NAME + "(" + REGISTROS_STATUS + ");");
		db.execSQL("CREATE INDEX Registros_idx_3 ON " + REGISTROS_TABLE_NAME + "(" + REGISTROS_DATA + ");");
		db.execSQL("CREATE INDEX Alunos_idx_1 ON " + ALUNOS_TABLE_NAME + "(" + ALUNOS_CARTEIRINHA + ");");
    }

    // Upgrade
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Steps are cumulative: each if runs for every older version at or below its bound, in
    	// this order. For example, oldVersion 20 runs only the 20, 21 and 22 steps.
    	Log.e("onUpgrade", oldVersion + "=>" + newVersion);
    	
    	// Each step either adds what the next schema version introduced or creates a table from
    	// its current CREATE string.
    	if (oldVersion <= 6) {
	    	db.execSQL(CALENDAR_EVENTS_TABLE_CREATE);
	        db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME + " ADD COLUMN " + CLIPS_RECEBIDOS_MENSAGEM + " TEXT ");
	        db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME + " ADD COLUMN " + CLIPS_RECEBIDOS_EVENTO_LOC_ADDRESS + " TEXT ");
    	}

    	if (oldVersion <= 7) {
	        db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME + " ADD COLUMN " + CLIPS_RECEBIDOS_ESCOLA_NOME + " TEXT ");
    	}

    	if (oldVersion <= 8) {
	        db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME + " ADD COLUMN " + CLIPS_RECEBIDOS_LEMBRETES + " INTEGER ");
	        db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME + " ADD COLUMN " + CLIPS_RECEBIDOS_LEMBRETE_HORARIO_SEMANA + " INTEGER ");
	        db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME + " ADD COLUMN " + CLIPS_RECEBIDOS_LEMBRETE_HORARIO_FIM + " INTEGER ");
    	}

    	// Rows that existed before this step have no creation date. The two UPDATEs give all of
    	// them the upgrade time, so clearOldClips measures their age from the upgrade.
    	if (oldVersion <= 9) {
	        db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME + " ADD COLUMN " + CLIPS_ENVIADOS_TURMAS + " TEXT ");
	        db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME + " ADD COLUMN " + CLIPS_ENVIADOS_CREATION_DATE + " INTEGER ");
	        db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME + " ADD COLUMN " + CLIPS_RECEBIDOS_CREATION_DATE + " INTEGER ");
	        // new Date() is evaluated separately for each statement, so the two tables may receive
	        // values that differ slightly.
	        db.execSQL("UPDATE " + CLIPS_ENVIADOS_TABLE_NAME + " SET " + CLIPS_ENVIADOS_CREATION_DATE + " = " + DbUtils.getLong(new Date()));
	        db.execSQL("UPDATE " + CLIPS_RECEBIDOS_TABLE_NAME + " SET " + CLIPS_RECEBIDOS_CREATION_DATE + " = " + DbUtils.getLong(new Date()));
    	}

    	if (oldVersion <= 10) {
	        db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME + " ADD COLUMN " + CLIPS_ENVIADOS_STORAGE + " INTEGER ");
	        db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME + " ADD COLUMN Escola INTEGER ");
	    	db.execSQL(CONFIRM_PHONE_NUMBER_TABLE_CREATE);
	    	db.execSQL(CONFIRM_PHONE_NUMBER_TESTER_TABLE_CREATE);
    	}
    	
    	if (oldVersion <= 11) {
	    	db.execSQL(VIDEO_CONTROLLER_TABLE_CREATE);
    	}
    	
    	// This drops ClipsEnviados with all its rows and recreates it from the current
    	// CLIPS_ENVIADOS_TABLE_CREATE, including columns that later blocks add, so those blocks
    	// add them only to a table that was not recreated.
    	if (oldVersion <= 12) {
			db.execSQL("DROP TABLE " + CLIPS_ENVIADOS_TABLE_NAME);
	    	db.execSQL(CLIPS_ENVIADOS_TABLE_CREATE);
    	}
    	
    	if (oldVersion <= 13) {
	    	db.execSQL(ALUNOS_TABLE_CREATE);
	    	db.execSQL(REGISTROS_TABLE_CREATE);
			db.execSQL("CREATE INDEX Registros_idx_1 ON " + REGISTROS_TABLE_NAME + "(" + REGISTROS_ALUNO + ");");
			db.execSQL("CREATE INDEX Registros_idx_2 ON " + REGISTROS_TABLE_NAME + "(" + REGISTROS_STATUS + ");");
			db.execSQL("CREATE INDEX Registros_idx_3 ON " + REGISTROS_TABLE_NAME + "(" + REGISTROS_DATA + ");");
			db.execSQL("CREATE INDEX Alunos_idx_1 ON " + ALUNOS_TABLE_NAME + "(" + ALUNOS_CARTEIRINHA + ");");
    	}

    	// Columns added after version 12 go only to tables that were not rebuilt. For oldVersion
    	// 10 the version 12 step has already created ResponsavelId from the current string, so the
    	// lower bound skips this ALTER. For oldVersion 13 or 14 the ALTER adds it.
    	if (oldVersion > 12 && oldVersion <= 14) {
	        db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME + " ADD COLUMN " + CLIPS_ENVIADOS_RESPONSAVEL_ID + " INTEGER ");
    	}
    	if (oldVersion > 12 && oldVersion <= 15) {
	        db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME + " ADD COLUMN " + CLIPS_ENVIADOS_CATEGORIA + " INTEGER ");
    	}

    	if (oldVersion > 12 && oldVersion <= 16) {
	        db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME + " ADD COLUMN " + CLIPS_ENVIADOS_AGRUPAMENTO + " INTEGER ");
    	}
    	// This step runs for every version up to 17, but the ClipsEnviados ALTER inside it keeps
    	// the same rule as the steps around it and applies only above version 12.
    	if (oldVersion <= 17) {
	        if (oldVersion > 12) db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME + " ADD COLUMN " + CLIPS_ENVIADOS_VIMEO_PRIVATE_ID + " TEXT ");
	        // Clears every VideoController row before the new column is added, so no older row is
	        // left without a VimeoPrivateId.
	        db.execSQL("DELETE FROM " + VIDEO_CONTROLLER_TABLE_NAME);
	        db.execSQL("ALTER TABLE " + VIDEO_CONTROLLER_TABLE_NAME + " ADD COLUMN " + VIDEO_CONTROLLER_VIMEO_PRIVATE_ID + " TEXT ");
    	}
    	if (oldVersion > 12 && oldVersion <= 18) {
	        db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME + " ADD COLUMN " + CLIPS_ENVIADOS_TRANSCODE_START + " INTEGER ");
	        db.execSQL("ALTER TABLE " + CLIPS_ENVIADOS_TABLE_NAME + " ADD COLUMN " + CLIPS_ENVIADOS_TRANSCODE_COUNT + " INTEGER ");
    	}
    	// Album rows did not exist before version 20. The table is created from the current
    	// string, StorageSpace included.
    	if (oldVersion <= 19) {
	    	db.execSQL(CLIP_ALBUM_TABLE_CREATE);
    	}
    	// Empties ClipsEnviados completely for databases at version 20 or below, so no sent clip
    	// from before the album table survives beside it.
    	if (oldVersion <= 20) {
	        db.execSQL("DELETE FROM " + CLIPS_ENVIADOS_TABLE_NAME);
    	}
    	if (oldVersion <= 21) {
			// Replaces the Tester confirmation table with the Beta and RC tables; any Tester rows
			// are dropped with it.
			db.execSQL("DROP TABLE " + CONFIRM_PHONE_NUMBER_TESTER_TABLE_NAME);
	    	db.execSQL(CONFIRM_PHONE_NUMBER_BETA_TABLE_CREATE);
	    	db.execSQL(CONFIRM_PHONE_NUMBER_RC_TABLE_CREATE);
    	}
    	// When the version 19 step has just created ClipAlbum from the current string,
    	// StorageSpace already exists and the ALTER throws SQLiteException. The catch logs that
    	// and lets the upgrade finish; for databases at version 20 to 22 the ALTER adds the
    	// column.
    	if (oldVersion <= 22) {
    		try {
    			db.execSQL("ALTER TABLE " + CLIP_ALBUM_TABLE_NAME + " ADD COLUMN " + CLIP_ALBUM_STORAGE_SPACE + " INTEGER ");
    		} catch (SQLiteException e) {
        		Log.w(TAG, "Ignorando erro de atualização", e);
    		}
    	}
    }

	/**
	 * Overriding this stops SQLiteOpenHelper's default, which throws on a downgrade, so an older
	 * build can open a newer database with its schema left as it is.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.e(TAG, "onDowngrade " + oldVersion + " " + newVersion);
	}

     
    
    /**
     * Returns true only when the clip was not stored yet and a row was inserted now. When a row
     * with that id exists, nothing is written and the caller's object is filled from the stored
     * row instead. A clip soft-deleted with deleteClipRecebido therefore stays deleted when it
     * arrives again.
     */
    public synchronized boolean insertClipRecebido(ClipRecebido clipRecebido) {
    	boolean novo = true;
 
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	// The id is concatenated into the selection instead of bound; it is a long, so only
        	// digits and a sign can appear.
        	try (Cursor cursor = db.query(CLIPS_RECEBIDOS_TABLE_NAME, null, CLIPS_RECEBIDOS_ID + " = " + clipRecebido.getId(), null, null, null, null)) {
        		novo = !cursor.moveToNext();
        		if (!novo) {
        			// Loads the stored row into the caller's object, so the stored status and
        			// creation date win over whatever the caller sent.
        			clipRecebido.loadFromCursor(cursor);
        		}
        	}
 
        	if (novo) {
        		ContentValues values = new ContentValues();
	            values.put(CLIPS_RECEBIDOS_ID, clipRecebido.getId());
	            values.put(CLIPS_RECEBIDOS_DATA_ENTREGA, DbUtils.getLong(clipRecebido.getDataEntrega()));
	            values.put(CLIPS_RECEBIDOS_GRUPO, clipRecebido.getGrupo());
	            // A null group type leaves GrupoTipo out of the row, so the column stays NULL.
	            if (clipRecebido.getGrupoTipo() != null) {
                	values.put(CLIPS_RECEBIDOS_GRUPO_TIPO, clipRecebido.getGrupoTipo().ordinal());
	            }
	            values.put(CLIPS_RECEBIDOS_GRUPO_NOME, clipRecebido.getGrupoNome());
	            values.put(CLIPS_RECEBIDOS_CABECALHO_EVENTO, DbUtils.getInt(clipRecebido.isCabecalhoEvento()));
	            values.put(CLIPS_RECEBIDOS_EVENTO_DATA, DbUtils.getLong(clipRecebido.getEventoData()));
	            values.put(CLIPS_RECEBIDOS_STATUS, clipRecebido.getStatus().ordinal());
	            values.put(CLIPS_RECEBIDOS_MENSAGEM, clipRecebido.getMensagem());
	            values.put(CLIPS_RECEBIDOS_EVENTO_LOC_ADDRESS, clipRecebido.getEventoLocAddress());
	            values.put(CLIPS_RECEBIDOS_ESCOLA_NOME, clipRecebido.getEscolaNome());
	            values.put(CLIPS_RECEBIDOS_LEMBRETES, clipRecebido.getLembretes());
	            values.put(CLIPS_RECEBIDOS_LEMBRETE_HORARIO_SEMANA, DbUtils.getLong(clipRecebido.getLembreteHorSemana()));
	            values.put(CLIPS_RECEBIDOS_LEMBRETE_HORARIO_FIM, DbUtils.getLong(clipRecebido.getLembreteHorFim()));
	            // CreationDate is the insert time, not a value from the clip. clearOldClips drops
	            // the row 15 days after this moment.
	            values.put(CLIPS_RECEBIDOS_CREATION_DATE, DbUtils.getLong(new Date()));
 
                db.insert(CLIPS_RECEBIDOS_TABLE_NAME, null, values);
        	}        	
        }
        
        // Stays true if the query found nothing, even when db.insert fails and returns -1 without
        // throwing.
        return novo;
    }
 
    /**
     * Returns null when no row has this id. A soft-deleted clip is still returned, with status
     * EXCLUIDO.
     */
    public synchronized ClipRecebido getClipRecebido(long id) {
        try (SQLiteDatabase db = this.getReadableDatabase()) {
        	try (Cursor cursor = db.query(CLIPS_RECEBIDOS_TABLE_NAME, null, CLIPS_RECEBIDOS_ID + " = " + id, null, null, null, null)) {
        		if (cursor.moveToNext()) {
        			return new ClipRecebido(cursor);
            	}
        	}
        }
        return null;
    }

    /**
     * Built on getCalendarEvent's 0 for a missing row, so a stored event id of 0 or less also
     * counts as absent.
     */
    public boolean existsCalendarEvent(long clip) {
    	return getCalendarEvent(clip) > 0;
    }
    
    /**
     * Returns the event stored for the clip, or 0 when no row exists.
     */
    public synchronized long getCalendarEvent(long clip) {
        try (SQLiteDatabase db = this.getReadableDatabase()) {
        	try (Cursor cursor = db.query(CALENDAR_EVENTS_TABLE_NAME, null, CALENDAR_EVENTS_CLIP + " = " + clip, null, null, null, null)) {
        		if (cursor.moveToNext()) {
        			// Index 1 is Evento, because a query with a null projection returns the
        			// columns in CREATE order (Clip, Evento).
        			return cursor.getLong(1);
            	}
        	}
        }
        return 0;
    }

    /**
     * Clip is the primary key, so a second insert for the same clip fails inside db.insert, which
     * returns -1 instead of throwing, and the old event stays. To replace a link, call
     * deleteCalendarEvent first.
     */
    public synchronized void insertCalendarEvent(long clip, long evento) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
    		ContentValues values = new ContentValues();
            values.put(CALENDAR_EVENTS_CLIP, clip);
            values.put(CALENDAR_EVENTS_EVENTO, evento);

            db.insert(CALENDAR_EVENTS_TABLE_NAME, null, values);
        }        	
    }

    public synchronized void deleteCalendarEvent(long clip) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // Deletes by clip; a clip with no row affects nothing.
            db.delete(CALENDAR_EVENTS_TABLE_NAME, CALENDAR_EVENTS_CLIP + " = ?", new String[]{ "" + clip });
        }        	
    }
    
    
    
 
    /**
     * Inserts the sent clip, copies the generated id back into the clip, then writes the album
     * items on the same handle. Each item gets that id as Clip and its list position as Indice (0,
     * 1, 2 ...), which overwrites whatever Clip and Indice the caller had set. The inserts are not
     * in one transaction.
     */
    public synchronized void insertClipEnviado(ClipEnviado clipEnviado, List<ClipAlbum> clipAlbum) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
    		ContentValues values = new ContentValues();
            // Tipo is stored through getValue() rather than ordinal(), unlike the other enum
            // columns in this file.
            values.put(CLIPS_ENVIADOS_TIPO, clipEnviado.getTipo().getValue());
            values.put(CLIPS_ENVIADOS_MENSAGEM, clipEnviado.getMensagem());
            values.put(CLIPS_ENVIADOS_DATA, DbUtils.getLong(clipEnviado.getData()));
        	values.put(CLIPS_ENVIADOS_RESPONSAVEL, DbUtils.getInt(clipEnviado.isResponsavel()));
            values.put(CLIPS_ENVIADOS_GRUPO, clipEnviado.getGrupo());
            values.put(CLIPS_ENVIADOS_ALUNO, clipEnviado.getAluno());
            values.put(CLIPS_ENVIADOS_FEED_TYPE, clipEnviado.getFeedType().ordinal());
            values.put(CLIPS_ENVIADOS_ARQUIVO, clipEnviado.getArquivo());
            values.put(CLIPS_ENVIADOS_HASH, clipEnviado.getHash());
            values.put(CLIPS_ENVIADOS_GDOC_ID, clipEnviado.getGDocId());
            values.put(CLIPS_ENVIADOS_STATUS, clipEnviado.getStatus().ordinal());
            // A new clip starts with StatusEnviado 0 and LastSend 0, so listClipsAEnviar picks it
            // up.
            values.put(CLIPS_ENVIADOS_STATUS_ENVIADO, 0);
            values.put(CLIPS_ENVIADOS_LAST_SEND, 0);
            values.put(CLIPS_ENVIADOS_TURMAS, clipEnviado.getTurmas());
            values.put(CLIPS_ENVIADOS_CREATION_DATE, DbUtils.getLong(new Date()));
            values.put(CLIPS_ENVIADOS_STORAGE, clipEnviado.getStorage());
            values.put(CLIPS_ENVIADOS_RESPONSAVEL_ID, clipEnviado.getResponsavelId());
            values.put(CLIPS_ENVIADOS_CATEGORIA, clipEnviado.getCategoria());
            values.put(CLIPS_ENVIADOS_AGRUPAMENTO, clipEnviado.getAgrupamento());
            values.put(CLIPS_ENVIADOS_VIMEO_PRIVATE_ID, clipEnviado.getVimeoPrivateId());
            values.put(CLIPS_ENVIADOS_TRANSCODE_START, DbUtils.getLong(clipEnviado.getTranscodeStart()));
            values.put(CLIPS_ENVIADOS_TRANSCODE_COUNT, clipEnviado.getTranscodeCount());

            // AUTOINCREMENT ids are not reused after deletes. If the insert fails, -1 is what
            // setId and every album row receive as the clip id.
            long id = db.insert(CLIPS_ENVIADOS_TABLE_NAME, null, values);
            clipEnviado.setId(id);
            
            // A null list stores the clip alone; an empty list has the same effect.
            if (clipAlbum != null) {
	            for (int i = 0; i < clipAlbum.size(); i++) {
	            	ClipAlbum ca = clipAlbum.get(i);
	            	ca.setClip(clipEnviado.getId());
	            	// The index is the second half of the album key and is later used by listAlbum
	            	// to restore this order.
	            	ca.setIndice(i);
	            	
	                insertClipAlbum(db, ca);
	            }
            } 
        }        	
    }

    /**
     * Called by insertClipEnviado on the caller's open handle; Clip and Indice must already be
     * set, since they form the primary key.
     */
    private void insertClipAlbum(SQLiteDatabase db, ClipAlbum clipAlbum) {
		ContentValues values = new ContentValues();
        values.put(CLIP_ALBUM_CLIP, clipAlbum.getClip());
        values.put(CLIP_ALBUM_INDICE, clipAlbum.getIndice());
        values.put(CLIP_ALBUM_ARQUIVO, clipAlbum.getArquivo());
        values.put(CLIP_ALBUM_NAME, clipAlbum.getName());
        values.put(CLIP_ALBUM_HASH, clipAlbum.getHash());
        values.put(CLIP_ALBUM_TYPE, clipAlbum.getType().ordinal());
        values.put(CLIP_ALBUM_STORAGE, clipAlbum.getStorage());
        values.put(CLIP_ALBUM_GDOC_ID, clipAlbum.getGdocId());
        values.put(CLIP_ALBUM_VIMEO_PRIVATE_ID, clipAlbum.getVimeoPrivateId());
        values.put(CLIP_ALBUM_STATUS, clipAlbum.getStatus().ordinal());
        values.put(CLIP_ALBUM_TRANSCODE_START, DbUtils.getLong(clipAlbum.getTranscodeStart()));
        values.put(CLIP_ALBUM_TRANSCODE_COUNT, clipAlbum.getTranscodeCount());
        values.put(CLIP_ALBUM_STORAGE_SPACE, clipAlbum.getStorageSpace());

        db.insert(CLIP_ALBUM_TABLE_NAME, null, values);
    }

    /**
     * Used only by sincAlunos for ids that were not stored before the sync started.
     */
    private void insertAluno(SQLiteDatabase db, Aluno aluno) {
		ContentValues values = new ContentValues();
        values.put(ALUNOS_ID, aluno.getId());
        values.put(ALUNOS_NOME, aluno.getNome());
        values.put(ALUNOS_CARTEIRINHA, aluno.getCarteirinha());
        values.put(ALUNOS_FOTO, aluno.getFoto());

        db.insert(ALUNOS_TABLE_NAME, null, values);
    }

    /**
     * Returns the row with this id, or null when none exists.
     */
    public synchronized ClipEnviado getClipEnviado(long id) {
        try (SQLiteDatabase db = this.getReadableDatabase()) {
        	try (Cursor cursor = db.query(CLIPS_ENVIADOS_TABLE_NAME, null, CLIPS_ENVIADOS_ID + " = " + id, null, null, null, null)) {
        		if (cursor.moveToNext()) {
        			return new ClipEnviado(cursor);
            	}
	        }
        }
        return null;
    }

    /**
     * Writes lastSend.getTime() (milliseconds) directly; a missing id updates nothing.
     */
    public synchronized void updateLastSend(long id, Date lastSend) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("update " + CLIPS_ENVIADOS_TABLE_NAME + " "
        			+ " set " + CLIPS_ENVIADOS_LAST_SEND + " = ? "
        			+ " where " + CLIPS_ENVIADOS_ID + " = ?",
        			new Object[] { lastSend.getTime(), id });
        }        	
    }

    /**
     * Lists every sent clip whose StatusEnviado is 0, oldest id first. New clips and clips whose
     * status was just changed by updateClipEnviadoStatus or updateClipEnviadoStatusMotivo carry
     * that 0.
     */
    public synchronized List<ClipEnviado> listClipsAEnviar() {
        List<ClipEnviado> ret;
        
        try (SQLiteDatabase db = this.getReadableDatabase()) {
	        ret = new Vector<>();
	        // The result is built fully before the cursor and database close, so callers receive a
	        // detached list.
	        try (Cursor cursor = db.query(CLIPS_ENVIADOS_TABLE_NAME, null, CLIPS_ENVIADOS_STATUS_ENVIADO + " = 0", null, null, null, CLIPS_ENVIADOS_ID)) {
	            while (cursor.moveToNext()) {
	                ret.add(new ClipEnviado(cursor));
	            }
	        }
        }
        
        return ret;
    }

    /**
     * Sets the flag to 1 only if the stored status still equals clipStatus. If the status changed
     * after the caller read it, nothing matches, the flag stays 0 and the clip is listed by
     * listClipsAEnviar again.
     */
    public synchronized void updateClipEnviadoStatusEnviado(long id, ClipStatus clipStatus) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("update " + CLIPS_ENVIADOS_TABLE_NAME + " "
        			+ " set " + CLIPS_ENVIADOS_STATUS_ENVIADO + " = 1 "
        			+ " where " + CLIPS_ENVIADOS_ID + " = ? and " + CLIPS_ENVIADOS_STATUS + " = ? ",
        			new Object[] { id, clipStatus.ordinal() });
        }        	
    }

    /**
     * Writes status and motivo and sets the flag to 1 in one statement, with no status condition,
     * unlike updateClipEnviadoStatusEnviado.
     */
    public synchronized void updateClipEnviado(long id, ClipStatus clipStatus, String motivo) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("update " + CLIPS_ENVIADOS_TABLE_NAME + " "
        			+ " set " + CLIPS_ENVIADOS_STATUS + " = ?, " + CLIPS_ENVIADOS_MOTIVO + " = ?, " + CLIPS_ENVIADOS_STATUS_ENVIADO + " = 1 "
        			+ " where " + CLIPS_ENVIADOS_ID + " = ? ",
        			new Object[] { clipStatus.ordinal(), motivo, id });
        }        	
    }

    /**
     * Updates every field except the id, which selects the row; the Id comes from the caller, not
     * from SQLite.
     */
    private void updateAluno(SQLiteDatabase db, Aluno aluno) {
		ContentValues values = new ContentValues();
        values.put(ALUNOS_NOME, aluno.getNome());
        values.put(ALUNOS_CARTEIRINHA, aluno.getCarteirinha());
        values.put(ALUNOS_FOTO, aluno.getFoto());

        db.update(ALUNOS_TABLE_NAME, values, ALUNOS_ID + " = ?", new String[]{ "" + aluno.getId() });
    }

    
    
    /**
     * Lists clips whose status is AGUARDANDO_UPLOAD or AGUARDANDO_PROCESSAMENTO, by id. Since
     * statuses are stored as ordinals, reordering the ClipStatus constants would change which
     * stored rows match.
     */
    public synchronized List<ClipEnviado> listClipEnviadoUploadPendente() {
        List<ClipEnviado> ret;
        
        try (SQLiteDatabase db = this.getReadableDatabase()) {
	        ret = new Vector<>();
	        try (Cursor cursor = db.query(CLIPS_ENVIADOS_TABLE_NAME, null, 
										CLIPS_ENVIADOS_STATUS + " = " + ClipStatus.AGUARDANDO_UPLOAD.ordinal() + " or " 
										+ CLIPS_ENVIADOS_STATUS + " = " + ClipStatus.AGUARDANDO_PROCESSAMENTO.ordinal(), 
										null, null, null, CLIPS_ENVIADOS_ID)) {
	            while (cursor.moveToNext()) {
	                ret.add(new ClipEnviado(cursor));
	            }
	        }
        }
        
        return ret;
    }

    /**
     * Lists received clips that are not EXCLUIDO, are flagged as event headers and have an event
     * date later than now, by id.
     */
    public synchronized List<ClipRecebido> listClipsParaLembrete() {
        List<ClipRecebido> ret;
        
        try (SQLiteDatabase db = this.getReadableDatabase()) {
	        ret = new Vector<>();
	        // The current time is read once while the query is built, so an event due during the
	        // read is judged against that moment.
	        try (Cursor cursor = db.query(CLIPS_RECEBIDOS_TABLE_NAME, null, 
										CLIPS_RECEBIDOS_STATUS + " != " + ClipStatus.EXCLUIDO.ordinal() + " and " 
										+ CLIPS_RECEBIDOS_CABECALHO_EVENTO + " = " + DbUtils.getInt(true) + " and " 
										+ CLIPS_RECEBIDOS_EVENTO_DATA + " > " + DbUtils.getLong(DateUtils.now()), 
										null, null, null, CLIPS_RECEBIDOS_ID)) {
	            while (cursor.moveToNext()) {
	                ret.add(new ClipRecebido(cursor));
	            }
	        }
        }
        
        return ret;
    }

    /**
     * Writes the clip's current status and resets the flag to 0, so the change shows up again in
     * listClipsAEnviar.
     */
    public synchronized void updateClipEnviadoStatus(ClipEnviado clipEnviado) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("update " + CLIPS_ENVIADOS_TABLE_NAME + " "
        			+ " set " + CLIPS_ENVIADOS_STATUS + " = ?, " + CLIPS_ENVIADOS_STATUS_ENVIADO + " = 0 "
        			+ " where " + CLIPS_ENVIADOS_ID + " = ?",
        			new Object[] { clipEnviado.getStatus().ordinal(), clipEnviado.getId() });
        }        	
    }

    /**
     * Same as updateClipEnviadoStatus, but also stores the clip's motivo.
     */
    public synchronized void updateClipEnviadoStatusMotivo(ClipEnviado clipEnviado) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("update " + CLIPS_ENVIADOS_TABLE_NAME + " "
        			+ " set " + CLIPS_ENVIADOS_STATUS + " = ?, " + CLIPS_ENVIADOS_MOTIVO + " = ?, " + CLIPS_ENVIADOS_STATUS_ENVIADO + " = 0 "
        			+ " where " + CLIPS_ENVIADOS_ID + " = ?",
        			new Object[] { clipEnviado.getStatus().ordinal(), clipEnviado.getMotivo(), clipEnviado.getId() });
        }        	
    }

    /**
     * All ClipAlbum updates address one item by the (Clip, Indice) pair already on the object; if
     * that pair is not stored, nothing changes.
     */
    public synchronized void updateClipAlbumStatus(ClipAlbum clipAlbum) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("update " + CLIP_ALBUM_TABLE_NAME + " "
        			+ " set " + CLIP_ALBUM_STATUS + " = ? "
        			+ " where " + CLIP_ALBUM_CLIP + " = ? "
        			+ "   and " + CLIP_ALBUM_INDICE + " = ?",
        			new Object[] { clipAlbum.getStatus().ordinal(), clipAlbum.getClip(), clipAlbum.getIndice() });
        }        	
    }

    /**
     * Updates status and local file path together, so the two never get out of step for this item.
     */
    public synchronized void updateClipAlbumStatusArquivo(ClipAlbum clipAlbum) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("update " + CLIP_ALBUM_TABLE_NAME + " "
        			+ " set " + CLIP_ALBUM_STATUS + " = ?, "
        			+ "   " + CLIP_ALBUM_ARQUIVO + " = ? "
        			+ " where " + CLIP_ALBUM_CLIP + " = ? "
        			+ "   and " + CLIP_ALBUM_INDICE + " = ?",
        			new Object[] { clipAlbum.getStatus().ordinal(), clipAlbum.getArquivo(), clipAlbum.getClip(), clipAlbum.getIndice() });
        }        	
    }

    public synchronized void updateClipAlbumHash(ClipAlbum clipAlbum) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("update " + CLIP_ALBUM_TABLE_NAME + " "
        			+ " set " + CLIP_ALBUM_HASH + " = ? "
        			+ " where " + CLIP_ALBUM_CLIP + " = ? "
        			+ "   and " + CLIP_ALBUM_INDICE + " = ?",
        			new Object[] { clipAlbum.getHash(), clipAlbum.getClip(), clipAlbum.getIndice() });
        }        	
    }

    /**
     * Stores the item's status along with all three storage fields (GDocId, Storage,
     * VimeoPrivateId) in one statement.
     */
    public synchronized void updateClipAlbumStatusGDocId(ClipAlbum clipAlbum) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("update " + CLIP_ALBUM_TABLE_NAME + " "
        			+ " set " + CLIP_ALBUM_STATUS + " = ?, " + CLIP_ALBUM_GDOC_ID + " = ?, " + CLIP_ALBUM_STORAGE + " = ?, "
        			+ CLIP_ALBUM_VIMEO_PRIVATE_ID + " = ? "
        			+ " where " + CLIP_ALBUM_CLIP + " = ? "
        			+ "   and " + CLIP_ALBUM_INDICE + " = ?",
        			new Object[] { clipAlbum.getStatus().ordinal(), clipAlbum.getGdocId(), clipAlbum.getStorage(), 
        							clipAlbum.getVimeoPrivateId(), clipAlbum.getClip(), clipAlbum.getIndice() });
        }        	
    }

    public synchronized void updateClipAlbumStatusGDocIdArquivo(ClipAlbum clipAlbum) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("update " + CLIP_ALBUM_TABLE_NAME + " "
        			+ " set " + CLIP_ALBUM_STATUS + " = ?, " + CLIP_ALBUM_GDOC_ID + " = ?, " + CLIP_ALBUM_STORAGE + " = ?, "
        			+ CLIP_ALBUM_VIMEO_PRIVATE_ID + " = ?, " + CLIP_ALBUM_ARQUIVO + " = ? "
        			+ " where " + CLIP_ALBUM_CLIP + " = ? "
        			+ "   and " + CLIP_ALBUM_INDICE + " = ?",
        			new Object[] { clipAlbum.getStatus().ordinal(), clipAlbum.getGdocId(), clipAlbum.getStorage(), 
        							clipAlbum.getVimeoPrivateId(), clipAlbum.getArquivo(), clipAlbum.getClip(), clipAlbum.getIndice() });
        }        	
    }

    /**
     * Like updateClipAlbumStatusGDocId but leaves Status as it is.
     */
    public synchronized void updateClipAlbumGDocId(ClipAlbum clipAlbum) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("update " + CLIP_ALBUM_TABLE_NAME + " "
        			+ " set " + CLIP_ALBUM_GDOC_ID + " = ?, " + CLIP_ALBUM_STORAGE + " = ?, "
        			+ CLIP_ALBUM_VIMEO_PRIVATE_ID + " = ? "
        			+ " where " + CLIP_ALBUM_CLIP + " = ? "
        			+ "   and " + CLIP_ALBUM_INDICE + " = ?",
        			new Object[] { clipAlbum.getGdocId(), clipAlbum.getStorage(), 
        							clipAlbum.getVimeoPrivateId(), clipAlbum.getClip(), clipAlbum.getIndice() });
        }        	
    }

    /**
     * Stores the transcode start time and count for the item; TranscodeStart goes through
     * DbUtils.getLong like the insert does.
     */
    public synchronized void updateClipAlbumTranscode(ClipAlbum clipAlbum) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("update " + CLIP_ALBUM_TABLE_NAME + " "
        			+ " set " + CLIP_ALBUM_TRANSCODE_START + " = ?, " + CLIP_ALBUM_TRANSCODE_COUNT + " = ? "
        			+ " where " + CLIP_ALBUM_CLIP + " = ? "
        			+ "   and " + CLIP_ALBUM_INDICE + " = ?",
        			new Object[] { DbUtils.getLong(clipAlbum.getTranscodeStart()), clipAlbum.getTranscodeCount(), 
        			clipAlbum.getClip(), clipAlbum.getIndice() });
        }        	
    }

    /**
     * A soft delete: the row stays with status EXCLUIDO, which hides it from listClipsParaLembrete
     * and stops insertClipRecebido from storing the same id again. clearOldClips removes it once
     * it is old enough.
     */
    public synchronized void deleteClipRecebido(long id) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("update " + CLIPS_RECEBIDOS_TABLE_NAME + " "
        			+ " set " + CLIPS_RECEBIDOS_STATUS + " = ? "
        			+ " where " + CLIPS_RECEBIDOS_ID + " = ?",
        			new Object[] { ClipStatus.EXCLUIDO.ordinal(), id });
        }        	
    }
    
    /**
     * Sent clips are deleted 3 days after their CreationDate and received clips 15 days after
     * theirs. For example, a received clip created on the 1st is still kept on the 15th and
     * removed on the 17th. ClipAlbum rows are not touched here.
     */
    public synchronized void clearOldClips() {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("delete from " + CLIPS_ENVIADOS_TABLE_NAME + " "
        			+ " where " + CLIPS_ENVIADOS_CREATION_DATE + " < ? ",
        			new Object[] { DbUtils.getLong(DateUtils.addDays(new Date(), -3)) });

        	db.execSQL("delete from " + CLIPS_RECEBIDOS_TABLE_NAME + " "
        			+ " where " + CLIPS_RECEBIDOS_CREATION_DATE + " < ? ",
        			new Object[] { DbUtils.getLong(DateUtils.addDays(new Date(), -15)) });
        }        	
    }
    
    
    
    
    /**
     * Lists the main confirmation table by Codigo. The Beta and RC variants below do the same for
     * their own tables.
     */
    synchronized List<ConfirmPhoneNumber> listConfirmPhoneNumber() {
        List<ConfirmPhoneNumber> ret;
        
        try (SQLiteDatabase db = this.getReadableDatabase()) {
	        ret = new Vector<>();
	        try (Cursor cursor = db.query(CONFIRM_PHONE_NUMBER_TABLE_NAME, null, null, null, null, null, CONFIRM_PHONE_NUMBER_CODIGO)) {
	            while (cursor.moveToNext()) {
	                ret.add(new ConfirmPhoneNumber(cursor));
	            }
	        }
        }
        
        return ret;
    }

    synchronized List<ConfirmPhoneNumber> listConfirmPhoneNumberBeta() {
        List<ConfirmPhoneNumber> ret;
        
        try (SQLiteDatabase db = this.getReadableDatabase()) {
	        ret = new Vector<>();
	        try (Cursor cursor = db.query(CONFIRM_PHONE_NUMBER_BETA_TABLE_NAME, null, null, null, null, null, CONFIRM_PHONE_NUMBER_CODIGO)) {
	            while (cursor.moveToNext()) {
	                ret.add(new ConfirmPhoneNumber(cursor));
	            }
	        }
        }
        
        return ret;
    }

    synchronized List<ConfirmPhoneNumber> listConfirmPhoneNumberRC() {
        List<ConfirmPhoneNumber> ret;
        
        try (SQLiteDatabase db = this.getReadableDatabase()) {
	        ret = new Vector<>();
	        try (Cursor cursor = db.query(CONFIRM_PHONE_NUMBER_RC_TABLE_NAME, null, null, null, null, null, CONFIRM_PHONE_NUMBER_CODIGO)) {
	            while (cursor.moveToNext()) {
	                ret.add(new ConfirmPhoneNumber(cursor));
	            }
	        }
        }
        
        return ret;
    }

    /**
     * Deletes one row by Codigo from the main table only. The Beta and RC copies are removed with
     * their own delete methods.
     */
    synchronized void deleteConfirmPhoneNumber(long codigo) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("delete from " + CONFIRM_PHONE_NUMBER_TABLE_NAME + " where " + CONFIRM_PHONE_NUMBER_CODIGO + " = ?",
        						new Object[] { codigo });
        }        	
    }

    synchronized void deleteConfirmPhoneNumberBeta(long codigo) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("delete from " + CONFIRM_PHONE_NUMBER_BETA_TABLE_NAME + " where " + CONFIRM_PHONE_NUMBER_CODIGO + " = ?",
					new Object[] { codigo });
        }        	
    }

    synchronized void deleteConfirmPhoneNumberRC(long codigo) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("delete from " + CONFIRM_PHONE_NUMBER_RC_TABLE_NAME + " where " + CONFIRM_PHONE_NUMBER_CODIGO + " = ?",
        						new Object[] { codigo });
        }        	
    }
 
    /**
     * Writes the same phone and token into all three confirmation tables. Each table hands out its
     * own AUTOINCREMENT Codigo, so the code for one number can differ between tables.
     */
    public synchronized void insertConfirmPhoneNumber(ConfirmPhoneNumber confirmPhoneNumber) {
    	SQLiteDatabase db = null;
    	
        try {
            db = this.getWritableDatabase();
            
    		ContentValues values = new ContentValues();
            values.put(CONFIRM_PHONE_NUMBER_PHONE, confirmPhoneNumber.getPhone());
            values.put(CONFIRM_PHONE_NUMBER_TOKEN, confirmPhoneNumber.getToken());

            // The three inserts are separate statements, so a failure in one does not undo the
            // others.
            db.insert(CONFIRM_PHONE_NUMBER_TABLE_NAME, null, values);
            db.insert(CONFIRM_PHONE_NUMBER_BETA_TABLE_NAME, null, values);
            db.insert(CONFIRM_PHONE_NUMBER_RC_TABLE_NAME, null, values);
        } 
        finally {
        	if (db != null) {
            	db.close();
        	}
        }        	
    }
    
    
    
    /**
     * Deletes the record for this hash, if any.
     */
    public synchronized void deleteVideoController(String hash) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("delete from " + VIDEO_CONTROLLER_TABLE_NAME + " where " + VIDEO_CONTROLLER_HASH + " = ?",
					new Object[] { hash });
        }        	
    }

    /**
     * Hash is the primary key, so storing an already known hash fails inside db.insert, which
     * returns -1 rather than throwing, and the older row is kept. The outer catch prints and
     * swallows anything thrown while opening or writing.
     */
    public synchronized void insertVideoController(StoredFile storedFile) {
    	try {
	        try (SQLiteDatabase db = this.getWritableDatabase()) {
	    		ContentValues values = new ContentValues();
	            values.put(VIDEO_CONTROLLER_HASH, storedFile.getHash());
	            values.put(VIDEO_CONTROLLER_ID, storedFile.getGDocId());
	            values.put(VIDEO_CONTROLLER_STORAGE, storedFile.getStorage());
	            values.put(VIDEO_CONTROLLER_VIMEO_PRIVATE_ID, storedFile.getVimeoPrivateId());
	
	            db.insert(VIDEO_CONTROLLER_TABLE_NAME, null, values);
	        } 
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    
    /**
     * Records a card read: looks up the student by card number, picks the direction, inserts the
     * record as A_ENVIAR and returns it read back together with the student. Returns null when the
     * card is unknown, when the inserted row cannot be read back, or when any exception occurs,
     * which is printed and not passed on.
     */
    public synchronized RegistroWithAluno insertRegistro(String carteirinha) {
    	try {
	        try (SQLiteDatabase db = this.getWritableDatabase()) {
	        	// When several students share a card number, the one with the lowest id is used.
	        	Aluno a = getAlunoByCarteirinha(db, carteirinha);
	        	if (a != null) {
		        	// ENTRADA is the default, so the first read of a day is always an entry.
		        	ClipEntradaSaida sentido = ClipEntradaSaida.ENTRADA;
		        	Registro lr = getLastRegistro(db, a.getId());
		        	// Only a record from the same day flips the direction. For example, an ENTRADA
		        	// at 08:00 today makes this read SAIDA, and the next read becomes ENTRADA
		        	// again. A SAIDA from yesterday leaves the default ENTRADA.
		        	if ((lr != null) && DateUtils.isSameDay(new Date(), lr.getData())) {
		        		sentido = (lr.getSentido() == ClipEntradaSaida.ENTRADA) ? ClipEntradaSaida.SAIDA : ClipEntradaSaida.ENTRADA;
		        	} 
		        	
		    		ContentValues values = new ContentValues();
		            values.put(REGISTROS_ALUNO, a.getId());
		            values.put(REGISTROS_DATA, DbUtils.getLong(new Date()));
		            values.put(REGISTROS_SENTIDO, sentido.ordinal());
		            values.put(REGISTROS_STATUS, RegistroStatus.A_ENVIAR.ordinal());
		
		            // db.insert returns -1 on failure, and getRegistro(-1) then finds no row,
		            // which leads to the null result.
		            long id = db.insert(REGISTROS_TABLE_NAME, null, values);
		            
		            // Reads the row back so the returned record holds exactly what was stored,
		            // including the generated id.
		            Registro r = getRegistro(db, id);
		            if (r != null) {
		            	return new RegistroWithAluno(r, a);
		            }
	        	}
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        return null;
    }

    /**
     * Returns the student's record with the latest Data, or null if the student has none.
     */
    private Registro getLastRegistro(SQLiteDatabase db, long aluno) {
    	// The student id is bound as a text argument; SQLite's column affinity converts it for
    	// comparison with the INTEGER column.
    	try (Cursor cursor = db.query(REGISTROS_TABLE_NAME, null, REGISTROS_ALUNO + " = ?", new String[] {"" + aluno }, null, null, REGISTROS_DATA + " desc")) {
    		if (cursor.moveToNext()) {
    			return new Registro(cursor);
    		}
    	}
    	return null;
	}
    
	/**
	 * Fetches one record by id on the caller's handle.
	 */
	private Registro getRegistro(SQLiteDatabase db, long id) {
    	try (Cursor cursor = db.query(REGISTROS_TABLE_NAME, null, REGISTROS_ID + " = ?", new String[] {"" + id }, null, null, null)) {
    		if (cursor.moveToNext()) {
    			return new Registro(cursor);
    		}
    	}
    	return null;
	}
    
	/**
	 * Uses the Carteirinha index; "" + carteirinha turns a null card into the string "null"
	 * instead of passing null as a bind argument.
	 */
	private Aluno getAlunoByCarteirinha(SQLiteDatabase db, String carteirinha) {
    	try (Cursor cursor = db.query(ALUNOS_TABLE_NAME, null, ALUNOS_CARTEIRINHA + " = ?", new String[] {"" + carteirinha }, null, null, ALUNOS_ID)) {
    		if (cursor.moveToNext()) {
    			return new Aluno(cursor);
    		}
    	}
    	return null;
	}
    
    
    
    /**
     * Lists every stored-file record ordered by hash.
     */
    synchronized List<StoredFile> listVideoController() {
        List<StoredFile> ret;
        
        try (SQLiteDatabase db = this.getReadableDatabase()) {
        	ret = new Vector<>();
	        try (Cursor cursor = db.query(VIDEO_CONTROLLER_TABLE_NAME, null, null, null, null, null, VIDEO_CONTROLLER_HASH)) {
	            while (cursor.moveToNext()) {
	                ret.add(new StoredFile(cursor));
	            }
	        }
        }
        
        return ret;
    }
    
    
    
    /**
     * Returns the album items of one sent clip ordered by Indice, which is the list order given to
     * insertClipEnviado; an unknown clip gives an empty list.
     */
    public synchronized List<ClipAlbum> listAlbum(long clip) {
        List<ClipAlbum> ret;
        
        try (SQLiteDatabase db = this.getReadableDatabase()) {
	        ret = new Vector<>();
	        try (Cursor cursor = db.query(CLIP_ALBUM_TABLE_NAME, null, CLIP_ALBUM_CLIP + " = ?", new String[] { Long.toString(clip) }, null, null, CLIP_ALBUM_INDICE)) {
	            while (cursor.moveToNext()) {
	                ret.add(new ClipAlbum(cursor));
	            }
	        }
        }
        
        return ret;
    }

    
    
    
    
    /**
     * Returns the records still A_ENVIAR, oldest first, so they can be sent in the order they
     * happened.
     */
    synchronized List<Registro> listRegistros() {
        List<Registro> ret;
        
        try (SQLiteDatabase db = this.getReadableDatabase()) {
	        ret = new Vector<>();
	        try (Cursor cursor = db.query(REGISTROS_TABLE_NAME, null, REGISTROS_STATUS + " = ?", new String[] { "" + RegistroStatus.A_ENVIAR.ordinal() }, null, null, REGISTROS_DATA)) {
	            while (cursor.moveToNext()) {
	                ret.add(new Registro(cursor));
	            }
	        }
        }
        
        return ret;
    }
    
    
    
    /**
     * Returns the Foto value of every student whose Foto is not 0, ordered by student id. A NULL
     * Foto is also left out, because NULL <> 0 is not true in SQL.
     */
    public synchronized List<Long> listFotosAlunos() {
        List<Long> ret;
        
        try (SQLiteDatabase db = this.getReadableDatabase()) {
	        ret = new ArrayList<>();
	        // Only the Foto column is fetched, so the value is read at index 0.
	        try (Cursor cursor = db.query(ALUNOS_TABLE_NAME, new String[] { ALUNOS_FOTO }, ALUNOS_FOTO + " <> 0", null, null, null, ALUNOS_ID)) {
	            while (cursor.moveToNext()) {
	                ret.add(cursor.getLong(0));
	            }
	        }
        }
        
        return ret;
    }
    
    
    
    /**
     * Marks one record as ENVIADO, then in the same call deletes every ENVIADO record more than 3
     * days old. Records still A_ENVIAR are never pruned here, however old.
     */
    public synchronized void setRegistroEnviado(long registro) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	db.execSQL("update " + REGISTROS_TABLE_NAME + "  set " + REGISTROS_STATUS + " = ? "
        			+ " where " + REGISTROS_ID + " = ?",
        			new Object[] { RegistroStatus.ENVIADO.ordinal(), registro });
        	
        	// The cutoff is now minus 3 days. For example, a record sent 4 days ago is deleted and
        	// one from 2 days ago is kept.
        	long minData = DbUtils.getLong(DateUtils.addDays(new Date(), -3));
        	db.execSQL("delete from " + REGISTROS_TABLE_NAME + " where " + REGISTROS_STATUS + " = ? and " + REGISTROS_DATA + " < ?",
        			new Object[] { RegistroStatus.ENVIADO.ordinal(), minData });
        }        	
    }
    
    
    
    /**
     * Makes Alunos mirror the given list: known ids are updated, new ids are inserted, and stored
     * ids missing from the list are deleted. An empty list therefore deletes every student. The
     * steps are not wrapped in a transaction.
     */
    public synchronized void sincAlunos(List<Aluno> alunos) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
        	// The stored ids are read once before the loop. An id that appears twice in the input
        	// and is not stored yet goes to insertAluno both times, and the second insert fails on
        	// the primary key, with db.insert returning -1.
        	ArrayList<Long> oldIds = listAlunos(db);
        	
			for (Aluno aluno : alunos) {
            	// contains boxes the student's id and compares it with the stored Long ids through
            	// equals.
            	if (oldIds.contains(aluno.getId())) {
            		updateAluno(db, aluno);
            	} else {
            		insertAluno(db, aluno);
            	}
			}
        	
        	// Runs after the inserts and updates, and only checks ids that existed before the
        	// sync, so rows just inserted are never removed.
        	removeOlds(db, oldIds, alunos);
        }        	
	}
    
	/**
	 * Lets the generic contains helper compare a student with a bare id value.
	 */
	static class AlunoComparator implements ValueComparator<Aluno, Long> { 
		@Override
		public boolean equals(Aluno t, Long value) {
			// Compares the student's id with the Long value using ==.
			return t.getId() == value;
		}
	}
    
	/**
	 * Checks each previously stored id against the incoming list and deletes the rows no longer
	 * present. Each check scans the whole list, so the cost grows with stored ids times incoming
	 * students.
	 */
	private void removeOlds(SQLiteDatabase db, ArrayList<Long> oldIds, List<Aluno> alunos) {
		for (Long id : oldIds) {
			if (!contains(alunos, id, alunoComparator)) {
				db.delete(ALUNOS_TABLE_NAME, ALUNOS_ID + " = ?", new String[] { "" + id });
			}
		}
	}
	
	
	/**
	 * Linear search that returns true on the first element the comparator accepts, and false for
	 * an empty list.
	 */
	private static <T, V> boolean contains(List<? extends T> objects, V value, ValueComparator<T, V> comparator) {
		for (T o : objects) {
			if (comparator.equals(o, value)) {
				return true;
			}		
		}
		return false;
	}
	
    /**
     * Returns every stored student id in ascending order, read on the caller's open handle.
     */
    private ArrayList<Long> listAlunos(SQLiteDatabase db) {
        ArrayList<Long> ret = new ArrayList<>();

	    try (Cursor cursor = db.query(ALUNOS_TABLE_NAME, new String[] { ALUNOS_ID }, null, null, null, null, ALUNOS_ID)) {
	        while (cursor.moveToNext()) {
	            ret.add(cursor.getLong(0));
	        }
	    }
        return ret;
	}
}
