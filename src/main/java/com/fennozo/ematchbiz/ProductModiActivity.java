/*
 * Loads one product, named by the "pid" intent extra, on a worker thread and fills an edit form
 * with it. The user can then pick validity dates, replace the photo by camera or album followed by
 * a crop step, and send the edited product to the server. Worker threads report back through the
 * handler by message code: 3 means no data came back, 11 means the product loaded, 15 carries the
 * update result, 18 carries the image URI and 22 means an error. The isLoadFinish flag blocks
 * photo changes and saving until message 18 has arrived. The "ematch_shared" preferences supply
 * the merchant ID and receive the list refresh flag.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.chainway.decoder.BASE64Encoder;
import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.service.PhotoService;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.ImageTool;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;
import java.util.Calendar;

public class ProductModiActivity extends Activity 
{
	private Button effectFrom;
	
	private Button effectTo;
	
	private ImageView productImage;
	
	/**
	 * Holds the product loaded from the server; getProducFromView later replaces it with a new
	 * Product built from the form, and that new object is what gets uploaded.
	 */
	private Product product;
	
	/**
	 * Read from the intent extras on the loading thread, then used for the image lookup, for
	 * clearing the image cache and as the extra for the next screen.
	 */
	private String pid;
	
	/**
	 * Set only in getProducFromView from the "loginUserId" preference, and used to clear the
	 * product name cache after a successful update.
	 */
	private String bid;
	
	/**
	 * Shown only while saving; handler cases 3, 11 and 15 dismiss it when it is not null.
	 */
	private ProgressDialog pd;
	
	private EditText productPrice;
	
	private EditText productNum;
	
	private EditText etProductDesc;
	
	private EditText etProductName;
	
	private SharedPreferences shared;
	
	private ProgressBar progressBar;
	
	/**
	 * Becomes true only when message 18 is handled; changePhoto and modifyProduct refuse to act
	 * until then.
	 */
	private boolean isLoadFinish = false;
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread,
	 * where the worker threads' results can safely touch views.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) 
		{
			switch(msg.what){
				 // No data came back: the product lookup returned null or the update returned
				 // null.
				 case 3:
					 if(pd != null) pd.dismiss();
					 progressBar.setVisibility(View.GONE);
					 AlertMsg.ToastLong(ProductModiActivity.this, getString(R.string.link_server_timeout));
					 break;

				 case 11:  
					 //初始化界面数据
					 if(pd != null) pd.dismiss();
					 // Fills the form and starts the image load, whose message 18 completes
					 // loading.
					 setProductView();
					 break;		 
					 
				 case 15:   //修改产品结果返回
					 if(pd != null) pd.dismiss();
					 String res = (String)msg.obj;
					 // On success, this activity finishes, ProductInfo1Activity is finished
					 // through its static instance, and ProductInfoActivity is started with the
					 // same pid so it shows fresh data. Any other result string only dismisses the
					 // progress dialog.
					 if("success".equals(res))
					 {
						 AlertMsg.ToastShort(ProductModiActivity.this, getString(R.string.modify_produce_success));
						 //清除产品信息的缓存
						 ProductService.deleteProNameCache(bid);
						 //清除可能存在已修改的过期产品图片
						 if(!EmatchBizUtil.productCache.exists()) EmatchBizUtil.productCache.mkdirs(); 
						 // The folder is created first so the cache deletion always has a
						 // directory to work on.
						 ProductService.deleteCacheImage(pid, EmatchBizUtil.productCache); //删除过期
						 setRefreshTrue();   //设置列表需要刷新
						 Intent intent = new Intent(ProductModiActivity.this, ProductInfoActivity.class);
						 intent.putExtra("pid", pid);
						 ProductModiActivity.this.finish();
						 ProductInfo1Activity.instance.finish();  //结束ProductInfo1Activity
						 startActivity(intent);
					 } else if("fail".equals(res))
					 {
						 AlertMsg.ToastShort(ProductModiActivity.this, getString(R.string.modify_produce_fail));
					 } else if("exist".equals(res))
					 {
						 AlertMsg.ToastShort(ProductModiActivity.this, getString(R.string.product_name_exist));
					 }					 
					 break;
					 
				// Sets the flag whatever URI arrives, so loading counts as finished even if no
				// image was found.
				case 18:   //加载产品图片
					Uri uri = (Uri)msg.obj;
					productImage.setImageURI(uri);
					progressBar.setVisibility(View.GONE);
					isLoadFinish = true;  //设置数据已加载完成
					break;	
					
				// Reached when the extras are missing, pid is empty or loading threw.
				case 22:
					progressBar.setVisibility(View.GONE);
					AlertMsg.ToastLong(ProductModiActivity.this, getString(R.string.link_server_error));
					break;
			}
		}
	};

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //设置无title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
         
        setContentView(R.layout.product_modi);
        
        // Views must be found before setListener attaches listeners to them, and loading starts
        // only once both are ready.
        setView();
        
        setListener();
        
        getProductInfo();
    }
    
    private void setListener()
    {
    	effectFrom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The id is routed to onCreateDialog case 4; managed dialogs are created once per
				// id and reused, so the picker keeps its last state.
				showDialog(4);				
			}
		});
    	
    	effectTo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(5);				
			}
		});
    }
    
    private void setView()
    {
    	productImage = (ImageView)findViewById(R.id.productImage2);
    	effectFrom = (Button)findViewById(R.id.effectFrom2);
    	effectTo = (Button)findViewById(R.id.effectTo2);
    	productPrice = (EditText)findViewById(R.id.etProductPrice2);
    	productNum = (EditText)findViewById(R.id.etProductNum2);
    	etProductDesc = (EditText)findViewById(R.id.etProductDesc2);
    	etProductName = (EditText)findViewById(R.id.etProductName2);
    	progressBar = (ProgressBar)findViewById(R.id.progressBar);
    	
    	shared = super.getSharedPreferences("ematch_shared",Context.MODE_PRIVATE);
    }
    
    //获取产品信息
    public void getProductInfo() 
    {
    	 // Runs the server lookup off the UI thread; each outcome is turned into a handler message
    	 // code.
    	 new Thread(new Runnable() {
			 public void run() {
				 try{
					 Intent intent = getIntent();
					 Bundle bundle = intent.getExtras();
					 if(bundle!=null)
					 {
						 pid = bundle.getString("pid");
						 if(ValidateUtil.isEmpty(pid))
						 {
							 handler.sendEmptyMessage(22);  //提示链接服务器错误
							 return;
						 }
						 
					     product = ProductService.getProductByPid(pid);
					     
					     if(product == null)
					     {
					    	//加载产品信息失败
					    	handler.sendMessage(handler.obtainMessage(3, null)); 
					     } else {
					    	//加载产品信息成功
					    	handler.sendMessage(handler.obtainMessage(11, null));
					     }
					 } else {
						 handler.sendEmptyMessage(22);  //提示链接服务器错误
					 }
	             } catch(Exception e){
	            	 e.printStackTrace();
	            	 handler.sendEmptyMessage(22);  //提示链接服务器错误
	             }
			 }
    	 }).start();
    }
    
    //返回按钮
    public void back(View view)
    {
    	finish();
    }
    
    //点击修改产品照片
    public void changePhoto(View v)
    {	
    	// Blocks a photo change until the current image has loaded, so a late message 18 cannot
    	// overwrite the user's new photo.
    	if(!isLoadFinish){
    		AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));    //提示数据没有加载完成
    	}else { 
    		showDialog(1);   //显示对话框选择拍照还是仓库照片 
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id){
            // Item 0 starts the camera with request code 2 and item 1 starts the album picker with
            // request code 3; the cancel action sits on the positive button.
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.upload_photo));
                builder.setItems(new String[]{getString(R.string.take_picture),getString(R.string.album)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch(which){
                            case 0:
                                //用于保存调用相机拍照后所生成的文件
                                Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The camera writes to photoTemp.png in the product cache, and
                                // onActivityResult case 2 reads the same file back.
                                intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File(EmatchBizUtil.productCache,  "photoTemp.png")));
                                startActivityForResult(intent1, 2);
                                break;
                            case 1:
                                // 选择本地照片
                                Intent intent2 = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent2, 3);
                                break;
                        }
                    }
                });
                builder.setPositiveButton(getString(R.string.cancel), null);
                dialog = builder.create();
                break;
            case 4:
            	Calendar calendar = Calendar.getInstance();
            	dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month,
							int dayOfMonth) {
						// The picker's month is zero-based, hence the +1; there is no zero
						// padding, so month 0 and day 5 give "year-1-5".
						effectFrom.setText(new StringBuilder().append(year).append("-")
				        .append((month + 1)).append("-").append(dayOfMonth));
				    }}, calendar.get(Calendar.YEAR),
					       	calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));               		
            	break;
            case 5:
            	Calendar calendar2 = Calendar.getInstance();
            	dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month,
							int dayOfMonth) {
						// Same format as the start date, for example month 11 and day 31 give
						// "year-12-31".
						effectTo.setText(new StringBuilder().append(year).append("-")
				        .append((month + 1)).append("-").append(dayOfMonth));
				    }}, calendar2.get(Calendar.YEAR),
					       	calendar2.get(Calendar.MONTH),
							calendar2.get(Calendar.DAY_OF_MONTH));            		
            	break;
        }
        return dialog;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            // Both the camera path (2, only when a photo was taken) and the album path (3) end in
            // the crop step, whose result arrives as request code 11.
            case 2:  //拍照完毕后就去裁剪
            	if(resultCode == RESULT_OK){  //取消拍照时没有新照片，不去裁剪
            		File photoTemp = new File(EmatchBizUtil.productCache, "photoTemp.png");
            		startPhotoZoom(Uri.fromFile(photoTemp));
            	}
            	break;
            case 3:
                if(data!=null){
                    Uri uri = data.getData();  //获取图片的uri,再去裁剪
                    startPhotoZoom(uri);
                }
                break;
            // The crop result; data is checked for null before the bitmap is read from it.
            case 11:
                if(data!=null){
                	setPicToView(data);  //显示裁剪后的图片
                }
                break;
        }
    }
    
    /**
     * Asks a crop activity for a 390x260 output returned inline, because "return-data" is true;
     * the result comes back with request code 11.
     */
    private void startPhotoZoom(Uri uri) 
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop=true是设置在开启的Intent中设置显示的view可以剪裁  
        intent.putExtra("crop", "true");
        
        // aspectX aspectY 是宽高的比例  
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 3);

        // outputX outputY 是裁剪图片宽高  
        intent.putExtra("outputX", 390);
        intent.putExtra("outputY", 260);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 11);
    }
    
    /**
     * The cropped bitmap becomes the image's drawable, which getProducFromView later reads as a
     * BitmapDrawable.
     */
    private void setPicToView(Intent picdata) 
    {
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            productImage.setImageBitmap(photo);
        }
    }
    
    //修改产品信息
    public void modifyProduct(View view)
    {
    	// The network is checked first, so no thread or progress dialog is started while offline.
    	if(!NetworkUtil.isNetworkConnected(this))
    	{
    		AlertMsg.ToastLong(this, getString(R.string.network_is_error));
    		return;
    	}
    	
    	//判断数据加载是否完成
    	boolean isOk = true;
		if(!isLoadFinish){
			isOk = false;
    		AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		}
		
		if(isOk)
		{
			if(validateProductInfo())
			{
				// A non-cancelable progress dialog stays up until handler case 3 or 15 dismisses
				// it.
				pd = ProgressDialog.show(this, null, getString(R.string.saving), true, false);
				new Thread(){
	        		public void run() 
	    			{
	        			// The form is turned into a product, serialized by genAddProductXml and
	        			// sent by updateProduct; a null reply becomes message 3 and any string
	        			// becomes message 15.
	        			getProducFromView(); //获取界面信息
	        			String res = ProductService.updateProduct(ProductService.genAddProductXml(product));
			    		if(res == null)
			    		{
			    			handler.sendMessage(handler.obtainMessage(3, null));     //访问服务器超时
			    		} else {
			    			handler.sendMessage(handler.obtainMessage(15, res));     //修改结果返回
			    		}
	        		}       		
	        	}.start();
			}
		}
    }
    
    /**
     * Checks the photo, then the name, then both dates, and shows only the first failure's toast.
     * Price, quantity and description are not checked here.
     */
    public boolean validateProductInfo()
    {
    	boolean isOk = false;
    	//验证数据是否合法
    	if(productImage.getDrawable() == null)
    	{
    		AlertMsg.ToastLong(ProductModiActivity.this, getString(R.string.product_photo_error));    //提示设置产品图片
    	} else if(ValidateUtil.isEmpty(etProductName.getText().toString()))
		{
			AlertMsg.ToastLong(ProductModiActivity.this, getString(R.string.product_name_hint));    //提示输入产品名字
		} else if(ValidateUtil.isEmpty(effectFrom.getText().toString()) || ValidateUtil.isEmpty(effectTo.getText().toString()))
		{
			AlertMsg.ToastLong(ProductModiActivity.this, getString(R.string.effect_date_error));    //提示输入有效日期
		} else {
			isOk = true;
		}
    	return isOk;
    }
    
    public void getProducFromView()
    {
    	// Builds a new Product from the form instead of editing the loaded one. Price and quantity
    	// are set only when their fields hold a number.
    	product = new Product();
    	// If the ID is missing, Bid stays unset; a non-numeric ID makes Long.parseLong throw
    	// NumberFormatException.
    	bid = shared.getString("loginUserId", null);  //获取商家ID
    	if(bid!=null)
    	{
    		product.setBid(Long.parseLong(bid));
    	}
    	
    	if(!ValidateUtil.isEmpty(pid))
    	{
    		product.setPid(pid);
    	}
    	product.setProductName(etProductName.getText().toString());
    	product.setEffectFrom(effectFrom.getText().toString());
    	product.setEffectTo(effectTo.getText().toString());
    	product.setProductDesc(etProductDesc.getText().toString());
    	
    	// Input such as "abc" leaves the price at the Product default, the same as an empty field.
    	if(!ValidateUtil.isEmpty(productPrice.getText().toString()))
    	{
    		try {
    			product.setPrice(Float.valueOf(productPrice.getText().toString()));
    		} catch(NumberFormatException e) {
    			//不是数字时与空值一样不设置
    		}
    	}
    	
    	if(!ValidateUtil.isEmpty(productNum.getText().toString()))
    	{
    		try {
    			product.setTotalNum(Integer.valueOf(productNum.getText().toString()));
    		} catch(NumberFormatException e) {
    			//不是数字时与空值一样不设置
    		}
    	}
    	
    	//设置产品图片
    	Bitmap bitmap = ((BitmapDrawable) productImage.getDrawable()).getBitmap();
    	// The image is scaled only when both sides are too large: 800x600 becomes 390x260, but
    	// 800x200 is kept as it is.
    	if(bitmap.getWidth() > 390 && bitmap.getHeight() > 260)
    	{
    		bitmap = ImageTool.createBitmapBySize(bitmap, 390,260); //缩放图片
    	}
    	byte[] buffer = ImageTool.convertBitmap2Bytes(bitmap);
    	BASE64Encoder encoder = new BASE64Encoder();
  	    // The image bytes are Base64-encoded so they can travel inside the product data.
  	    String imgBuffer= encoder.encodeBuffer(buffer);
  	    product.setPhotoBuff(imgBuffer);
    }
    
    private void setProductView()
    {
    	if(product != null)
    	{
    		etProductName.setText(product.getProductName());
        	// Keeps the first ten characters of the stored value; a non-empty value shorter than
        	// ten would throw here on the UI thread.
        	effectFrom.setText(ValidateUtil.isEmpty(product.getEffectFrom())? "" : product.getEffectFrom().substring(0,10));
        	etProductDesc.setText(product.getProductDesc());
        	effectTo.setText(ValidateUtil.isEmpty(product.getEffectTo())? "" : product.getEffectTo().substring(0,10));
        	etProductDesc.setText(product.getProductDesc());
        	// Shows whatever getPrice and getTotalNum return as text, including values that were
        	// never set.
        	productPrice.setText(product.getPrice() + "");
        	productNum.setText(product.getTotalNum() + "");
        	
        	//初始化照片缓存文件夹
        	if(!EmatchBizUtil.productCache.exists())
        	{
        		EmatchBizUtil.productCache.mkdirs();
        	}
        	
        	//加载产品图片
        	new Thread(new Runnable() {
				public void run() {
					// Runs off the UI thread and posts the resulting URI, which may come from the
					// cache or the server, as message 18.
					Uri uri = PhotoService.getPhotoById("PBP", pid, ""); //利用产品ID从缓存或服务器中获取图片  
					handler.sendMessage(handler.obtainMessage(18, uri));
				}
			}).start();
    	}
    }
    
    //修改成功后设置列表数据需要刷新
    private void setRefreshTrue()
    {
    	// Setting refreshFlag to 1 tells the product list to reload; commit writes synchronously,
    	// so the flag is stored before this activity finishes.
    	SharedPreferences.Editor editor = shared.edit();
    	editor.putInt("refreshFlag", 1);
    	editor.commit();
    }
    
}
