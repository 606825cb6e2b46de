package evnedor.android.core;

/**
 * A cloud storage the server lends the app: a Drive account (client secrets and root folder) and a
 * Vimeo account. Flags say what it takes: FLAG_ARQUIVOS for images and files, FLAG_VIDEOS for
 * videos.
 */
public class Storage {

    public static final int FLAG_ARQUIVOS = 1;
    public static final int FLAG_VIDEOS = 2;

    private final long id;
    private final int flags;
    private final String clientSecrets;
    private final String rootFolder;
    private final boolean ativo;
    private final String vimeoAccessToken;
    private int quotaErros;

    public Storage(long id, int flags, String clientSecrets, String rootFolder, boolean ativo, String vimeoAccessToken) {
        this.id = id;
        this.flags = flags;
        this.clientSecrets = clientSecrets;
        this.rootFolder = rootFolder;
        this.ativo = ativo;
        this.vimeoAccessToken = vimeoAccessToken;
    }

    public long getId() {
        return id;
    }

    public String getClientSecrets() {
        return clientSecrets;
    }

    public String getRootFolder() {
        return rootFolder;
    }

    public String getVimeoAccessToken() {
        return vimeoAccessToken;
    }

    /**
     * Whether new files of this kind may go to this storage.
     */
    public boolean accepts(int flag) {
        return ativo && (flags & flag) != 0;
    }

    public synchronized void addQuotaErro() {
        quotaErros++;
    }

    public synchronized int getQuotaErros() {
        return quotaErros;
    }
}
