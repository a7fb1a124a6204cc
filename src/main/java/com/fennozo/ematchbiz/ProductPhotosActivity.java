/*
 * Shows one product's photo album in a grid and lets the user add and delete photos, then saves
 * the edits. onCreate fetches the photo list on a worker thread, then a second worker fetches each
 * photo's image and posts one handler message per photo, so the main thread appends bitmaps to
 * datas for the grid adapter. Adding goes from camera or gallery through CropImgActivity to
 * setPicToView, and a long press removes a photo. Both keep photos and datas aligned by position
 * and record the change in addPhotos or delPhotos. Sending posts deletions to the server, then
 * stores additions in the local database and starts UploadService.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.chainway.decoder.BASE64Encoder;
import com.fennozo.ematchbiz.db.DatabaseHelper;
import com.fennozo.ematchbiz.db.DbUtil;
import com.fennozo.ematchbiz.model.ProductPhoto;
import com.fennozo.ematchbiz.service.PhotoService;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.service.UploadService;
import com.fennozo.ematchbiz.uploadimage.AdapterMain;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.ConstantUtil;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.ImageTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProductPhotosActivity extends Activity {

    /**
     * Grid adapter over datas; each change to datas is followed by notifyDataSetChanged so the
     * grid redraws.
     */
    private BaseAdapter adapter;
    private SharedPreferences shared;
    private GridView grv_content;
    private Button btn_send;
    private Button btn_add;
    private ProgressBar progressBar;
    private TextView uploadTitle;
    private ProgressDialog progress;
    private String bid;
    private String pid;
    /**
     * Bitmaps shown in the grid, in the same order as photos: a position in one names the same
     * photo in the other, which the long-press delete depends on. A null entry stands for a photo
     * that could not be read.
     */
    private ArrayList<Bitmap> datas = new ArrayList<Bitmap>();
    /**
     * Album as currently shown, existing photos plus ones added this session. It is null until the
     * fetch thread finishes, and message 40 swaps a null for an empty list.
     */
    private List<ProductPhoto> photos;
    /**
     * File the camera writes its picture to; set when the camera option is chosen and read back
     * for request 2.
     */
    private File photoTemp;
    /**
     * Set by any add or delete. While it is false, sendRequset only shows a toast; while it is
     * true, backAction asks before leaving. It is reset to false only after a successful send.
     */
    private boolean modFlag = false;
    private List<ProductPhoto> addPhotos; // 本次添加的新照片
    private List<ProductPhoto> delPhotos; // 本次准备删除的照片
    /**
     * Server payload: sendRequset appends delPhotos to it before building the XML.
     */
    private List<ProductPhoto> _photos;
    /**
     * Number of photo messages (41) handled; once it reaches photos.size() the loading bar is
     * hidden. With three photos, the third message makes it 3 and hides the bar.
     */
    private int listSize = 0;

    /**
     * Created on the main thread, so its messages run there and may touch views; the worker
     * threads report only through it. Codes: 23 send result, 40 list fetched, 41 one photo image,
     * 45 error text.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 23: {
                    progress.dismiss();
                    if (msg.obj != null) {
                        if ("success".equals(msg.obj)) {
                            Toast.makeText(ProductPhotosActivity.this, "上传成功！", Toast.LENGTH_SHORT).show();
                            modFlag = false;
                            // Only deletions went to the server; additions are stored locally here
                            // and left to UploadService. finish only schedules the close, so
                            // setRefreshTrue after it still runs.
                            genAddProductToDb(addPhotos, bid); // 新增的照片，更新到数据库，在后台上传
                            finish();
                            setRefreshTrue();
                        } else {
                            Toast.makeText(ProductPhotosActivity.this, "上传失败！", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ProductPhotosActivity.this, "返回值为空", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 40: {
                    // An empty list posts no 41 messages, so the bar has to be hidden here. A list that
                    // could not be fetched (null) counts as an empty album.
                    if (photos == null || photos.size() == 0) {
                        progressBar.setVisibility(View.GONE);
                        photos = new ArrayList<ProductPhoto>();
                    }
                    // Starts the per-photo image fetch; with an empty list its loop posts nothing.
                    loadProductPhotos();
                    break;
                }
                case 41: {
                    // Counted before decoding, so a photo that fails still advances toward hiding
                    // the bar.
                    listSize++;
                    Uri uri = (Uri) msg.obj; // 设置照片
                    Bitmap bitmap = null;
                    try {
                        bitmap = getBitmapFromUri(uri);
                    } catch (OutOfMemoryError e) {
                        // getBitmapFromUri catches only Exception, so an OutOfMemoryError reaches
                        // here; this forces collection and finalization and retries once. A photo
                        // that still cannot be read stays null and shows the default picture.
                        if (bitmap == null) {
                            System.gc();
                            System.runFinalization();
                            try {
                                bitmap = getBitmapFromUri(uri);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Added even when null, so datas grows by one for every photo posted.
                    datas.add(bitmap);
                    adapter.notifyDataSetChanged();
                    if (listSize >= photos.size()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    break;
                }
                case 45: {
                    // Shows a failure text from the send thread; sendRequset uses it when photos
                    // is null.
                    progress.dismiss();
                    String str = (String) msg.obj;
                    Toast.makeText(ProductPhotosActivity.this, str, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upload_photos);
        // bid is "" when no login id is stored.
        shared = super.getSharedPreferences("ematch_shared", MODE_PRIVATE);
        bid = shared.getString("loginUserId", "");
        // The views and the edit lists must exist before registerListener runs and before any
        // handler message arrives.
        initCompengts();
        uploadTitle.setText("产品相册");
        registerListener();
        // Starts the load. The progress bar stays visible until the last photo arrives or the list
        // is empty, and add and long-press are refused meanwhile.
        getProductPhotos();
    }

    private void getProductPhotos() {
        Bundle b = this.getIntent().getExtras();
        // The activity must be started with a "pid" extra; without any extras getExtras returns
        // null and this line throws.
        pid = b.getString("pid");
        new Thread() {
            @Override
            public void run() {
                // The fetch runs off the main thread; its result reaches the UI through the field
                // photos and message 40.
                photos = ProductService.getProductPhotosByPid(pid, true, ProductPhotosActivity.this);
                handler.sendEmptyMessage(40);
            }
        }.start();
    }

    /**
     * Decodes the image at uri at full size through the content resolver; any Exception is printed
     * and yields null.
     */
    private Bitmap getBitmapFromUri(Uri uri) {
        Bitmap bitmap = null;
        try {
            // 读取uri所在的图片
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void loadProductPhotos() {
        new Thread() {
            @Override
            public void run() {
                // A copy: the main thread may change photos once the last photo has been posted.
                for (ProductPhoto photo : new ArrayList<ProductPhoto>(photos)) {
                    Uri uri = ProductService.getProductPhotoByPpid(photo.getPpid(), photo.getPhotoPtr(),
                            photo.getPicModTime());
                    // One message is sent for each photo, also when its uri is null (the default
                    // picture is shown), so datas keeps in line with photos.
                    handler.sendMessage(handler.obtainMessage(41, uri));
                }
            }
        }.start();
    }

    /**
     * Non-cancelable, so the user cannot act while a send runs. It is dismissed by message 23, by
     * message 45, or in the additions-only branch of sendRequset.
     */
    private void downLoadTip() {
        progress = new ProgressDialog(ProductPhotosActivity.this);
        progress.setMessage("正在保存相册...");
        progress.setCancelable(false);
        progress.show();
    }

    private void initCompengts() {
        _photos = new ArrayList<ProductPhoto>();
        addPhotos = new ArrayList<ProductPhoto>();
        delPhotos = new ArrayList<ProductPhoto>();
        uploadTitle = (TextView) this.findViewById(R.id.uploadTitle);
        grv_content = (GridView) this.findViewById(R.id.grv_content);
        btn_add = (Button) this.findViewById(R.id.btn_add);
        btn_send = (Button) findViewById(R.id.btn_send);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The adapter is given datas, the list that every later add and remove changes.
        adapter = new AdapterMain(ProductPhotosActivity.this, datas);
        grv_content.setAdapter(adapter);
    }

    private void registerListener() {
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequset();
            }
        });
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit of 8 counts every photo in the list, including ones added but not yet
                // sent. While the album loads, datas does not yet line up with photos.
                if (progressBar.isShown()) {
                    AlertMsg.ToastLong(ProductPhotosActivity.this, getString(R.string.data_not_load_finish));
                } else if (photos != null && photos.size() >= 8) {
                    AlertMsg.ToastLong(ProductPhotosActivity.this, "相册照片数限定为8张");
                } else {
                    // Managed dialog 1, built in onCreateDialog, lets the user choose camera or
                    // gallery.
                    showDialog(1);
                }
            }
        });
        grv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain tap only reminds the user how to delete, and only before any edit.
                if (!modFlag) {
                    AlertMsg.ToastLong(ProductPhotosActivity.this, "长按删除图片");
                }
            }
        });
        grv_content.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (progressBar.isShown()) { // 相册还在加载
                    AlertMsg.ToastLong(ProductPhotosActivity.this, getString(R.string.data_not_load_finish));
                    return true;
                }
                modFlag = true;
                // position is valid only because datas and photos stay aligned, which the loading
                // check above ensures.
                ProductPhoto _photo = photos.get(position);
                // A photo added this session was never sent, so dropping it from addPhotos is
                // enough. An existing photo is flagged "D" and queued so the server deletes it.
                if ("A".equals(_photo.getOperaFlag())) {
                    addPhotos.remove(_photo);
                } else {
                    _photo.setOperaFlag("D");
                    delPhotos.add(_photo);
                }
                photos.remove(position);
                datas.remove(position);
                adapter.notifyDataSetChanged();
                return true; // 长按已处理，不再触发单击
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Items are indexed in order, 0 camera and 1 gallery; each result returns through
            // onActivityResult with the matching request code.
            case 1: {
                AlertDialog.Builder b = new AlertDialog.Builder(ProductPhotosActivity.this);
                b.setTitle(getString(R.string.upload_photo));
                b.setItems(new String[] { getString(R.string.take_picture), getString(R.string.album) },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = null;
                                switch (which) {
                                    case 0: // 拍照
                                        // The camera writes into this fixed file in the product
                                        // cache, so each capture replaces the last one.
                                        photoTemp = new File(EmatchBizUtil.productCache, "photoTemp.png");
                                        intent = new Intent("android.media.action.IMAGE_CAPTURE");
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoTemp));
                                        startActivityForResult(intent, 2);
                                        break;
                                    case 1: // 从相册中查找
                                        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(intent, 3);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                // The positive button only closes the dialog, acting as cancel.
                b.setPositiveButton(getString(R.string.cancel), null);
                dialog = b.create();
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests chain: camera (2) or gallery (3) leads to CropImgActivity (19), whose bytes end
        // in setPicToView.
        switch (requestCode) {
            // photoTemp was set when the camera option was chosen; a cancelled camera took no photo.
            case 2: {
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(ProductPhotosActivity.this, CropImgActivity.class);
                    intent.setData(Uri.fromFile(photoTemp));
                    startActivityForResult(intent, 19);
                }
                break;
            }
            case 3:
                // data is null when picking is cancelled, so nothing is cropped.
                if (data != null) {
                    Uri uri = data.getData();
                    Intent intent = new Intent(ProductPhotosActivity.this, CropImgActivity.class);
                    intent.setData(uri);
                    startActivityForResult(intent, 19);
                }
                break;
            case 19: // 返回裁切后的图片
                if (data != null) {
                    // CropImgActivity returns the cropped image as encoded bytes in the "bitmap"
                    // extra, which are decoded here into a Bitmap.
                    byte[] bis = data.getByteArrayExtra("bitmap");
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bis, 0, bis.length);
                    setPicToView(bitmap);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 裁剪照片
     */
    private void startPhotoZoom(Uri uri) {
        int picWidth = 390;
        int picHeight = 260;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 3);
        intent.putExtra("outputX", picWidth);
        intent.putExtra("outputY", picHeight);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 11);
    }

    private void setPicToView(Bitmap bitmap) {
        // The Bitmap and its ProductPhoto are appended together, so the grid position matches the
        // list position.
        datas.add(bitmap);
        byte[] buffer = ImageTool.convertBitmap2Bytes(bitmap);
        BASE64Encoder baseEncoder = new BASE64Encoder();
        // The cropped image is kept as Base64 text. This is the form written to the photoBuff
        // column in genAddProductToDb.
        String photoBuff = baseEncoder.encodeBuffer(buffer);
        ProductPhoto photo = new ProductPhoto();
        photo.setPid(pid);
        // The new index is one above what ProductService.getMaxIndexFromArray returns for the
        // current album.
        photo.setIndex(ProductService.getMaxIndexFromArray(photos) + 1);
        photo.setPhotoBuff(photoBuff);
        // "A" marks a photo added this session; the long-press handler checks it to decide between
        // dropping the photo and queuing a deletion.
        photo.setOperaFlag("A");
        photos.add(photo);
        addPhotos.add(photo);
        modFlag = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * Deletions, gathered in _photos, go to the server as XML under "PPS"; additions never go in
     * that request. With only additions and a non-empty album, it saves them locally and closes
     * without a server call. The result of a real send goes to message 23.
     */
    private void sendRequset() {
        if (modFlag) {
            downLoadTip();
            new Thread() {
                public void run() {
                    if (photos != null) {
                        String res = "";
                        _photos.addAll(delPhotos);
                        if (_photos.size() > 0) {
                            res = PhotoService.addPhotos("PPS", ProductService.genAddProductPhotosXml(bid, _photos));
                        } else if (photos.size() > 0) {
                            // This branch closes the screen itself and posts no message 23.
                            progress.dismiss();
                            genAddProductToDb(addPhotos, bid); // 新增的照片，更新到数据库，在后台上传
                            setRefreshTrue();
                            finish();
                            return;
                        }
                        // With no deletions and an empty album, res is still "", which message 23
                        // reports as failure.
                        handler.sendMessage(handler.obtainMessage(23, res));
                    } else {
                        handler.sendMessage(handler.obtainMessage(45, "上传图片为空"));
                    }
                }
            }.start();
        } else {
            AlertMsg.ToastLong(this, "相册没有被修改，无须上传");
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it shares backAction with the system back
     * key.
     */
    public void back(View v) {
        backAction();
    }

    private void backAction() {
        // For unsaved edits the dialog offers a choice: yes sends them, while no or cancelling the
        // dialog closes the screen and drops them.
        if (modFlag) {
            AlertDialog.Builder build = new AlertDialog.Builder(ProductPhotosActivity.this);
            build.setTitle(getString(R.string.notice)).setMessage(getString(R.string.photo_not_save))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendRequset();
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).show();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    private void setRefreshTrue() { // 用于主页更新标识
        SharedPreferences.Editor editor = shared.edit();
        // Stores refreshFlag = 1; commit writes synchronously, so the value is saved before this
        // screen closes.
        editor.putInt("refreshFlag", 1);
        editor.commit();
    }

    // 将新增的产品照片存入数据库
    private void genAddProductToDb(List<ProductPhoto> photos, String bid) {
        // The parameter photos hides the field; callers pass addPhotos. One ContentValues is
        // reused, and every key is overwritten on each loop, so no value carries over between
        // photos.
        ContentValues values = new ContentValues();
        // Rows in the local table are cleared first when the table has any, passing "A", the flag
        // these rows are written with.
        int count = DbUtil.getCount(this, ConstantUtil.LOCAL_PRODUCT_TABLE_NAME);
        if (count > 0) {
            DbUtil.deleteData(this, "A", ConstantUtil.LOCAL_PRODUCT_TABLE_NAME);
        }
        for (ProductPhoto photo : photos) {
            values.put("ppid", photo.getPpid());
            values.put("bid", bid);
            values.put("pid", photo.getPid());
            values.put("id", photo.getIndex());
            values.put("photoBuff", photo.getPhotoBuff());
            values.put("operaFlag", "A");
            // Each photo opens its own helper and writable database before its row is inserted.
            DatabaseHelper dbHelper = new DatabaseHelper(this, ConstantUtil.LOCAL_DATABASE_NAME, ConstantUtil.LOCAL_DATABASE_VERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert(ConstantUtil.LOCAL_PRODUCT_TABLE_NAME, null, values);
        }
        // The service is started even when no photo was added.
        Intent serviceIntent = new Intent(this, UploadService.class); // 启动后台服务
        startService(serviceIntent);
    }

}
