/*
 * Walks a parsed dom4j response document and fills the Response passed to the constructor.
 * Text-only header elements become headers, and the signature algorithm, signature value and
 * certificate are stored through their own setters. Attributes of item and entry elements are
 * gathered into Properties. dom4j calls visit(Element) for an element and then visit(Attribute)
 * for its attributes before its children, so the fields carry state between the two methods. An
 * item element starts a fresh Properties and sets how many nodes to expect, and an entry element's
 * text becomes the value for the attribute keys that follow. Items are buffered in proList and
 * packed into the response only when the X509Certificate element is reached.
 */
package cn.com.brivotia.netcert.framework.protocol.impl.xml;

import cn.com.brivotia.netcert.framework.Response;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.protocol.ProtocolException;
import cn.com.brivotia.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;

class ResponseVisitor extends VisitorSupport {
	private FileLogger log = FileLogger.getLogger(ResponseVisitor.class);
	private Response response = null;
	/**
	 * Packed result handed to setItemData, with one slot per non-marker entry in proList.
	 */
	private Properties[] itemDatas = null;
	private Properties itemData = null;  //itemData 为items下的item的属性值
	private String name = "";     //用于保存属性名
	private String value = "";    //用于保存属性值
	/**
	 * Holds, in document order, a marker Properties with key "biaoshi" for each item, each
	 * followed by the itemData collected for that item; the markers split the list into groups.
	 */
	private List<Properties> proList = new ArrayList<Properties>();
	
	private int i=1;   //用于计数item的个数，以便创建 p[]的长度。
	private int k=0;   //作为 p[] 中的位置共用变量而使用。
	/**
	 * Node count of the current item from nodeCount, which includes text nodes such as whitespace;
	 * visit(Attribute) compares attr against it.
	 */
	private int count = 0;
	private int attr=0;	
	/**
	 * Number of item elements seen so far; an entry element switches entry mode on only while this
	 * is still zero.
	 */
	private int isEntry = 0;
	
	//用于管理员查询用户取得entry Map，额外增加的属性
	private boolean isContainEntry = false;
	/**
	 * Collects entry-mode attributes for the whole response; it is handed to setP when an items
	 * element is visited or during packing.
	 */
	private Properties p = new Properties();
	
	
	public ResponseVisitor(Response response) {
		this.response = response;
	}
	
    public void visit(Attribute attribute) {
    	//判断属性值是否要用在entry中进行了赋值，用于entry中的属性
    	if(!isContainEntry){
	    	attr++;
	    	this.name = attribute.getValue();	    	
	    	itemData.setProperty(this.name,this.value);
					
			// When attr reaches count the item joins proList and both counters restart; if the two
			// never become equal, that item is not added.
			if(attr == count ){
				proList.add(itemData);
				this.count =0;
				this.attr =0;
			}
    	}else{
    		// In entry mode keys go into the shared p instead, and nothing is counted.
    		this.name = attribute.getValue();	    			
    		p.setProperty(this.name,this.value);
    	}
    }

    @SuppressWarnings({ "unchecked", "unused" })
	public void visit(Element element) {
        String name = element.getName();

        // Only leaf elements carry header and signature values; elements with children go to the
        // else branch, which handles items and item.
        if (element.isTextOnly()){
            String value = element.getText();
                // Names match case-insensitively, and the header keys are the upper-case forms of
                // the element names.
                if ("Version".equalsIgnoreCase(name)) {
                    this.response.setHeader("VERSION",value);
                } else if ("Type".equalsIgnoreCase(name)) {
                    this.response.setHeader("TYPE",value);
                } else if ("LocalTime".equalsIgnoreCase(name)) {
                	this.response.setHeader("LOCALTIME",value);
                } else if ("TaskTag".equalsIgnoreCase(name)) {
                	this.response.setHeader("TASKTAG", value);
                } else if ("ErrorNum".equalsIgnoreCase(name)) {
                	this.response.setHeader("ERRORNUM",value);
                } else if ("ErrorMsg".equalsIgnoreCase(name)) {
                	this.response.setHeader("ERRORMSG", value);
                } else if ("Algorithm".equalsIgnoreCase(name)){
                	//设置签名算法
                	this.response.setSignAlg(value);
                } else if ("SignatureValue".equalsIgnoreCase(name)) {
                	//设置签名值
                	if(!value.equals("")){
                		byte[] signatureVaule = cn.com.brivotia.util.encoders.Base64.decode(value);
    					this.response.setSignature(signatureVaule);
                	}else{
                		this.response.setSignature(new byte[0]);
                	}				
                } else if ("X509Certificate".equalsIgnoreCase(name)) {
                	//设置签名证书
                	if(!value.equals("")){
                		// A certificate that fails to parse is logged and the sign certificate
                		// stays unset; the packing below still runs.
                		try {
                			X509Certificate cert = this.parseCertificate(value);
							this.response.setSignCert(cert);
						} catch (ProtocolException e) {
							log.errlog("parse certificate error !", e);
						}
                	}
                //P[]的封装									
				this.itemDatas = new Properties[proList.size()-i+1];	
				Properties p = null;
				Object temp = null;
				
				// The loop variable i hides the field. Each marker stores the group built so far
				// at k and starts a new one, each data entry copies its keys in, and the last
				// entry stores the final group; with [marker, A, marker, B], itemDatas[0] comes
				// from A and itemDatas[1] from B.
				for(int i = 0;i<proList.size();i++){
					Properties pD =proList.get(i);
					
					// Within one group, keys copied later overwrite equal keys copied earlier.
					if(pD.getProperty("biaoshi")== null){
						Enumeration en = pD.propertyNames();
						String nameDetail ="";
						
						while(en.hasMoreElements()){
							nameDetail = (String)en.nextElement();
							p.setProperty(nameDetail,pD.getProperty(nameDetail));
						}
						if(i==proList.size()-1){
							itemDatas[k]=p;
						}
					}else{
						if (i!=0){
							itemDatas[k++]=p;			
						}
						p = new Properties();	
					}
				}
				// If entry mode is still on, no items element has handed p over yet, so it is
				// handed over here.
				if(this.isContainEntry){
					this.response.setP(this.p);
				}
				this.response.setItemData(this.itemDatas);
				//对i的初始化，以防一个解析器解析多个数据时，候后面的数据中i值不变
				this.i = 1;						
                } else if ("entry".equalsIgnoreCase(name)) {
                		// The entry text becomes the value that every following attribute key
                		// receives.
                		this.value =  element.getText();  //用于保存属性值
						if(isEntry==0){
							this.isContainEntry=true;
						}
                }
        }else {
        	// An items element ends entry mode: p goes to the response, and the key and value are
        	// cleared.
        	if("items".equalsIgnoreCase(name) && this.isContainEntry){
					this.response.setP(p);
					this.name = "";
					this.value = "";
					this.isContainEntry = false;
			}
			// Each item adds its marker and gets a fresh itemData before its attributes are
			// visited.
			if("item".equalsIgnoreCase(name)){
				isEntry++;
				this.count = element.nodeCount();
				this.itemData = new Properties();	
				Properties pBiaoshi = new Properties();
				pBiaoshi.setProperty("biaoshi","biaoshi");
				proList.add(pBiaoshi);
				this.i++;
			}
        }
    }
    
    //解析证书字符串
	private X509Certificate parseCertificate(String cert) throws ProtocolException {
		// Base64 decoding happens outside the try. Certificate creation through the named provider
		// is inside it, so a missing provider or bad encoding is logged and rethrown as
		// ProtocolException.
		byte[] cerData = Base64.decode(cert);
		X509Certificate x509Cert = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(cerData);
			CertificateFactory cf = CertificateFactory.getInstance("X.509","INFOSEC");
			x509Cert = (X509Certificate)cf.generateCertificate(bais);
		} catch (Exception e) {
			log.errlog("Parse certificate error!",e);
			throw new ProtocolException(e);
		}
		
		return x509Cert;
	}
}
