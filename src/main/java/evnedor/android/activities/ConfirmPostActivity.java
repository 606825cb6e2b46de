/*
 * Lets the user review picked photos and videos, add more, remove some, and then either queue them
 * as a post or discard them. Thumbnails are built on worker threads and drawn through
 * runOnUiThread. Each thumbnail's flexbox order is its index in files, and tapping it uses that
 * index as selectedImage to expand the item. The lock object is shared by clicks, additions,
 * removals and back presses, so at most one of them changes files or rebuilds the thumbnail grid
 * at a time. Sending stores a ClipEnviado with its files in the database and broadcasts its id.
 * Cancelling deletes the files and returns the caption.
 */
package evnedor.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.data.ClipAlbum;
import evnedor.android.data.ClipEnviado;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.ImageUtils;
import evnedor.android.widget.FontAwesomeButton;
import evnedor.commons.utils.FileUtils;
import evnedor.core.enums.ClipAlbumType;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.FeedType;

import com.google.android.flexbox.FlexboxLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConfirmPostActivity extends EvneDorActivity implements View.OnClickListener
{
	/**
	 * Request code used both to ask for storage and camera access in add and to recognise the
	 * answer in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_STORAGE = 1;

	/**
	 * Request code of the picker or chooser launched by add; onActivityResult only handles results
	 * carrying this code.
	 */
	private static final int REQUEST_FILE_SELECTION = 0;

	private RelativeLayout rlConfirmPost;
	private FontAwesomeButton btAdd;
	private VideoView vvExpanded;
	private LinearLayout llVideo, llThumbs;
	private MediaController controller;
	private Button btEnviar, btCancelar;
	private FontAwesomeButton btRemover;
	private FlexboxLayout vThumbs;
	/**
	 * Media of the post, in display order; thumbnails, selectedImage, getClipType and the 20-item
	 * limit in updateAddButton all read from this list.
	 */
	private List<ClipAlbum> files;
	private long grupo, categoria, agrupamento, aluno;
	private boolean responsavel, allowMultiple;
	private View llFooter;
	private long responsavelId;
	private EditText edLegenda;
	private String turmas;
	private ProgressBar pbThumb;
	private FeedType feedType;
	/**
	 * Index into files of the item shown expanded, or -1 after zoomOut; remover ignores any value
	 * outside the list.
	 */
	private int selectedImage;
	private ImageView ivExpanded;
	/**
	 * Guards files and the thumbnail grid between the UI thread and the worker threads started by
	 * doAddOnThread and remover.
	 */
	private final Object lock = new Object();
	/**
	 * Target file for camera photos; it is deleted when the picker is cancelled and after every
	 * add attempt, successful or not.
	 */
	private File tmpPhotoFile;

	@Override
	public void onBackPressed()
	{
		// Back first closes an expanded photo or video; only from the grid does it cancel the
		// whole post.
		if (llVideo.getVisibility() == View.VISIBLE || ivExpanded.getVisibility() == View.VISIBLE)
		{
			synchronized (lock)
			{
				zoomOut();
			}
		}
		else
		{
			cancelar();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_post);
		this.rlConfirmPost = findViewById(R.id.rlConfirmPost);
		this.btAdd = findViewById(R.id.btAdd);
		this.edLegenda = findViewById(R.id.edLegenda);
		this.llFooter = findViewById(R.id.llFooter);
		this.btEnviar = findViewById(R.id.btEnviar);
		this.btCancelar = findViewById(R.id.btCancelar);
		this.pbThumb = findViewById(R.id.pbThumb);
		this.llThumbs = findViewById(R.id.llThumbs);
		this.vThumbs = findViewById(R.id.vThumbs);
		this.btRemover = findViewById(R.id.btRemover);
		this.ivExpanded = findViewById(R.id.ivExpanded);
		this.llVideo = findViewById(R.id.llVideo);
		this.vvExpanded = findViewById(R.id.vvExpanded);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			this.grupo = extras.getLong("grupo");
			this.aluno = extras.getLong("aluno");
			this.feedType = (FeedType) extras.get("feedType");
			this.responsavel = extras.getBoolean("responsavel");
			this.responsavelId = extras.getLong("responsavel_id");
			this.turmas = extras.getString("turmas");
			this.categoria = extras.getLong("categoria");
			this.agrupamento = extras.getLong("agrupamento");
			this.files = getFiles(extras);
			this.allowMultiple = extras.getBoolean("allow_multiple", false);
			this.edLegenda.setText(extras.getString("legenda"));
		}
		// Send stays disabled and Add stays hidden until the first thumbnail pass ends, where
		// updateButtons sets both from the file count.
		this.btEnviar.setEnabled(false);
		this.btAdd.setVisibility(View.GONE);
		this.btAdd.setOnClickListener(this);
		// Runs without the lock, so it must start only after files has been read from the extras.
		new ThumbnailGenerator().start();
	}

	@SuppressWarnings("unchecked")
	private List<ClipAlbum> getFiles(Bundle extras)
	{
		// The list travels in the extras under "files"; with no such key, files is null.
		return (List<ClipAlbum>) extras.get("files");
	}

	@Override
	public void onClick(View view)
	{
		try
		{
			// Holding the lock means a tap can't change files while a worker thread is rebuilding
			// the grid from it.
			synchronized (this.lock)
			{
				if (view == this.btCancelar)
				{
					cancelar();
				}
				else if (view == this.btEnviar)
				{
					enviar();
				}
				else if (view == this.btAdd)
				{
					add();
				}
				else if (view == this.btRemover)
				{
					remover();
				}
				else if (view == this.ivExpanded || view == this.vvExpanded || view == this.llVideo)
				{
					zoomOut();
				}
				else if (view instanceof ImageView)
				{
					zoomIn((ImageView) view);
				}
			}
		}
		catch (Throwable e)
		{
			showError(e);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		try
		{
			// Access counts as granted only when each returned result is PERMISSION_GRANTED.
			boolean granted = true;
			for (int grantResult : grantResults)
				granted &= (grantResult == PackageManager.PERMISSION_GRANTED);
			if (requestCode == PERMISSION_REQUEST_STORAGE)
			{
				// add runs again, and this time checkPermissions should let it go on to the
				// picker.
				if (granted)
					add();
				else
				{
					dismissProgressOnThread();
					showDialog(getString(R.string.acesso_armazenamento_camera, AndroidUtils.getApplicationName(this)));
				}
			}
		}
		catch (Throwable e)
		{
			showError(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_FILE_SELECTION)
		{
			if (resultCode == RESULT_OK)
			{
				doAddOnThread(data);
			}
			else
			{
				// A cancelled pick leaves the camera temp file unused, so it is removed here.
				FileUtils.delete(this.tmpPhotoFile);
			}
		}
	}
	private void add() throws IOException
	{
		// When access is missing, checkPermissions asks for it and add stops here;
		// onRequestPermissionsResult calls add again with the answer.
		if (!CompatibilityUtils.checkPermissions(this, CompatibilityUtils.getStorageAndCameraPermission(this), PERMISSION_REQUEST_STORAGE))
			return;
		final String tipoDocumento = getString(R.string.selecione_foto_video);
		Intent getContentIntent = new Intent();
		getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
		getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
		getContentIntent.setType("*/*");
		// Lets the picker return several items in ClipData only when the caller allowed more than
		// one file.
		if (this.allowMultiple)
			getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		AndroidUtils.addExtraMimeTypes(getContentIntent, false);
		// Without a camera the plain content picker is started. Otherwise it is wrapped in a
		// chooser that also offers photo capture into tmpPhotoFile and video capture.
		if (!CompatibilityUtils.supportCamera(this))
			startActivityForResult(getContentIntent, REQUEST_FILE_SELECTION);
		else
		{
			Intent chooserIntent = Intent.createChooser(getContentIntent, tipoDocumento);
			// A fresh temp file is created for each pick, so a capture never writes over the file
			// from an earlier one.
			this.tmpPhotoFile = File.createTempFile("camera", ".tmp", EvneDorUtils.getEvneDorDir(this));
			List<Intent> intentList = new ArrayList<>();
			Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, CompatibilityUtils.getUriFromFile(this, this.tmpPhotoFile));
			intentList.add(photoIntent);
			Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intentList.add(videoIntent);

			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Intent[0]));
			startActivityForResult(chooserIntent, REQUEST_FILE_SELECTION);
		}
	}

	private void doAddOnThread(final Intent data)
	{
		// Reading and thumbnailing the new media runs off the UI thread; doAdd posts all view
		// changes back to it.
		new Thread(() -> doAdd(data)).start(); 
	}

	@SuppressLint("NewApi")
	private void doAdd(Intent data)
	{
		try
		{
			synchronized (this.lock)
			{
				startThumbsProgress();
				// A camera result or a single pick has no ClipData, so the single-file path
				// receives tmpPhotoFile too, for the case where a photo was captured.
				if (data == null || data.getClipData() == null)
				{
					getSelectedFile(this.files, data, false, this.tmpPhotoFile);
				}
				else
				{
					getSelectedFiles(this.files, data.getClipData(), false);
				}
				generateThumbnails();
			}
		}
		catch (Throwable e)
		{
			showError(e);
		}
		finally
		{
			// The temp photo is removed after the add is processed, and also when it fails.
			FileUtils.delete(this.tmpPhotoFile);
		}
	}

	private void cancelar()
	{
		// The files are deleted when the post is abandoned, so each cancel leaves none of them
		// behind.
		if (this.files != null)
		{
			for (ClipAlbum clipAlbum : this.files)
			{
				FileUtils.delete(clipAlbum.getArquivo());
			}
		}
		Intent data = new Intent();
		// The caption is returned even on cancel, so the calling screen can restore what was
		// typed.
		data.putExtra("legenda", this.edLegenda.getText().toString());
		setResult(RESULT_CANCELED, data);
		finish();
	}

	private void enviar()
	{
		// With nothing to send, the tap does nothing and the screen stays open.
		if (this.files == null || this.files.size() == 0)
			return;
		MessageService.startService(this);
		// The new clip starts in AGUARDANDO_UPLOAD, and a list of several files becomes an album
		// through getClipType.
		ClipEnviado clipEnviado = new ClipEnviado(getClipType(), this.edLegenda.getText().toString(), new Date(), this.responsavel, this.grupo, this.aluno, this.feedType, null, null, ClipStatus.AGUARDANDO_UPLOAD, this.turmas, 0L, this.responsavelId, this.categoria, this.agrupamento, null, null, 0);
		DatabaseHandler.getInstance(this).insertClipEnviado(clipEnviado, this.files);
		// The id is read after insertClipEnviado has stored the clip along with its files.
		broadcastPostClip(clipEnviado.getId());
		setResult(RESULT_OK);
		finish();
	}

	private ClipType getClipType()
	{
		// For example, two files give GDOC_ALBUM and one video gives the clip type of that file's
		// album type. An empty list gives null, which enviar never reaches because it returns
		// early.
		if (this.files == null || this.files.size() == 0)
			return null;
		else if (this.files.size() > 1)
			return ClipType.GDOC_ALBUM;
		else
			return this.files.get(0).getType().getClipType();
	}

	private void remover()
	{
		// selectedImage is -1 when nothing is expanded, so a remove with no item open is ignored.
		if (this.selectedImage < 0 || this.selectedImage >= this.files.size())
			return;
		// The item leaves the list before the grid is rebuilt, so the remaining items get new
		// orders 0, 1, 2 and so on with no gaps.
		ClipAlbum clipAlbum = this.files.remove(this.selectedImage);
		FileUtils.delete(clipAlbum.getArquivo());
		zoomOut();
		new Thread(() -> {
			try
			{
				// Under the lock, as in doAdd, so an add waits for the list to be drawn.
				synchronized (this.lock)
				{
					startThumbsProgress();
					generateThumbnails();
				}
			}
			catch (Throwable e)
			{
				showError(e);
			}
		}).start();
	}

	private void updateButtons()
	{
		this.btEnviar.setEnabled(this.files.size() > 0);
		updateAddButton();
	}

	private void updateAddButton()
	{
		// For example, with multiple allowed, 19 files show Add and 20 hide it. Add is always
		// hidden when only one file is allowed.
		boolean showAdd = this.allowMultiple && this.files.size() < 20;
		this.btAdd.setVisibility(showAdd ? View.VISIBLE : View.GONE);
		if (showAdd)
			this.btAdd.bringToFront();
	}

	private void generateThumbnails()
	{
		try
		{
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			// Each thumbnail gets about an equal share of the screen area. On 1080x1920 with 4
			// files: 2073600 / 4 = 518400, square root 720, times 0.9 gives a longest side of 648.
			// Math.max keeps an empty list from dividing by zero.
			int maxSize = (int) (Math.sqrt(displayMetrics.widthPixels * displayMetrics.heightPixels / Math.max(1.0, this.files.size())) * 0.9);
			for (int i = 0; i < this.files.size(); i++)
			{
				ClipAlbum file = this.files.get(i);
				Bitmap thumbnail = getThumbnail(file, maxSize);
				// The order stored in the layout params is later read back by zoomIn as the index
				// of this item in files.
				final int order = i;
				runOnUiThread(() -> {
					ImageView imageView = new ImageView(this);
					// Several thumbnails are cropped to fill their flex cells; a single one is
					// shown whole.
					if (this.files.size() > 1)
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					else
						imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setImageBitmap(thumbnail);
					imageView.setOnClickListener(this);
					this.vThumbs.addView(imageView);
					FlexboxLayout.LayoutParams lp = (FlexboxLayout.LayoutParams) imageView.getLayoutParams();
					lp.setOrder(order);
					lp.setFlexGrow(1.0F);
					lp.setFlexShrink(1.0F);
					lp.setMargins(2, 2, 2, 2);
					imageView.setLayoutParams(lp);
				}
				);
			}
			// The spinner gives way to the grid only when every thumbnail was made; the finally
			// block updates the buttons in either case.
			endThumbsProgress();
		}
		finally
		{
			runOnUiThread(this::updateButtons);
		}
	}

	private void startThumbsProgress()
	{
		runOnUiThread(() -> {
			this.llThumbs.setVisibility(View.GONE);
			this.pbThumb.setVisibility(View.VISIBLE);
			// The old views are cleared before each rebuild, so running generateThumbnails again
			// doesn't draw duplicate thumbnails.
			this.vThumbs.removeAllViews();
		}
		);
	}

	private void endThumbsProgress()
	{
		runOnUiThread(() -> {
			this.pbThumb.setVisibility(View.GONE);
			this.llThumbs.setVisibility(View.VISIBLE);
		}
		);
	}

	private Bitmap getThumbnail(ClipAlbum clipAlbum, int maxSize)
	{
		Bitmap bitmap;
		if (clipAlbum.getType() == ClipAlbumType.IMAGEM)
			bitmap = BitmapFactory.decodeFile(clipAlbum.getArquivo());
		else
		{
			// Videos get a full-screen frame with a play icon drawn on it, which marks them apart
			// from photos in the grid.
			bitmap = ThumbnailUtils.createVideoThumbnail(clipAlbum.getArquivo(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
			ImageUtils.addIcon(bitmap, getResources(), android.R.drawable.ic_media_play);
		}
		bitmap = ImageUtils.scaleMaxSize(bitmap, maxSize);
		return bitmap;
	}

	private void zoomIn(ImageView imageView)
	{
		FlexboxLayout.LayoutParams lp = (FlexboxLayout.LayoutParams) imageView.getLayoutParams();
		// The thumbnail's flex order is its index in files, set in generateThumbnails.
		this.selectedImage = lp.getOrder();
		if (this.selectedImage >= this.files.size())
			return;
		ClipAlbum clipAlbum = this.files.get(this.selectedImage);
		this.edLegenda.setVisibility(View.GONE);
		this.llFooter.setVisibility(View.GONE);
		this.llThumbs.setVisibility(View.GONE);
		if (clipAlbum.getType() == ClipAlbumType.IMAGEM)
		{
			this.ivExpanded.setImageBitmap(BitmapFactory.decodeFile(clipAlbum.getArquivo()));
			this.ivExpanded.setVisibility(View.VISIBLE);
		}
		else
		{
			this.vvExpanded.setVideoURI(Uri.fromFile(new File(clipAlbum.getArquivo())));
			this.llVideo.setVisibility(View.VISIBLE);
			this.controller = new MediaController(this);
			this.controller.setMediaPlayer(this.vvExpanded);
			this.controller.setAnchorView(this.rlConfirmPost);
			this.controller.setAlpha(0.5f);
			this.controller.show(0);
			// The controller is anchored to the root layout and shown with timeout 0, so it stays
			// visible until zoomOut hides it.
			this.vvExpanded.start();
		}
		this.btRemover.setVisibility(View.VISIBLE);
		this.btAdd.setVisibility(View.GONE);
	}

	private void zoomOut()
	{
		// Playback is stopped and the URI cleared, so a closed video doesn't keep playing or
		// holding the file.
		if (this.llVideo.getVisibility() != View.GONE)
		{
			this.vvExpanded.stopPlayback();
			if (this.controller != null)
			{
				this.controller.hide();
				this.controller = null;
			}
			this.vvExpanded.setMediaController(null);
			this.llVideo.setVisibility(View.GONE);
			this.vvExpanded.setVideoURI(null);
		}
		if (this.ivExpanded.getVisibility() != View.GONE)
		{
			this.ivExpanded.setVisibility(View.GONE);
			this.ivExpanded.setImageBitmap(null);
		}
		this.edLegenda.setVisibility(View.VISIBLE);
		this.llFooter.setVisibility(View.VISIBLE);
		this.llThumbs.setVisibility(View.VISIBLE);
		this.btRemover.setVisibility(View.GONE);
		updateAddButton();
		// Marks that no item is expanded, which makes remover ignore a later tap.
		this.selectedImage = -1;
	}

	/**
	 * Runs the first thumbnail pass for the files passed in the extras, off the UI thread.
	 */
	class ThumbnailGenerator extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				startThumbsProgress();
				generateThumbnails();
			}
			catch (Throwable e)
			{
				showError(e);
			}
		}
	}
}
