/*
 * A GWT page built on Weblet that shows name and age text boxes above a column of buttons. Each
 * button sends one argument shape (primitive, POJO, JSON, wrapped Object[], list or array) to a
 * service endpoint through the context's universal client and reports the reply in a browser
 * alert. buildUI fills the lazily created vertical panel and registers this applet as the click
 * handler of every button. onClick checks demo mode, validates both fields, then picks the call by
 * comparing the event source with the button fields. JSON arguments nest their payload under the
 * full Java class name as key, the layout MoreInputDataJSONWrapper builds for its type.
 */
package org.melmevio.helloservice.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

import org.nortera.bundle.client.ui.Weblet;
import org.nortera.services.client.rpc.UniversalClientJSONCallback;
import org.nortera.services.client.rpc.UniversalClientPOJOCallback;

/**
 * HelloServiceApplet.  
 * Demonstrates calls to the HelloService endpoints with different argument and return types.
 *
 */
public class HelloServiceApplet extends Weblet implements ClickHandler {
    
	// input fields, main panel and one button per endpoint call
    private TextBox                    _oNameField           = new TextBox();
    /**
     * Both text fields are read only in onClick. Their values are validated there before any
     * button's call is made, even for calls that send neither the name nor the age.
     */
    private TextBox                    _oAgeField            = new TextBox();
    /**
     * Stays null until getMainPanel first runs; read it through getMainPanel rather than directly.
     */
    private Panel                      _oMyMainPanel         = null;
    /**
     * Each button's caption states the argument and return form its call uses. onClick identifies
     * the button by comparing the event source with these fields, so a new button needs its own
     * branch there.
     */
    private Button                     _oExecHello0aBtn      = new Button("Args: int  |  Return: int");
    private Button                     _oExecHello1aBtn      = new Button("Args: Void  |  Return: Void");
    private Button                     _oExecHello1bBtn      = new Button("Args (Wrapped Object[]): Void  |  Return: Void");
    private Button                     _oExecHello2aBtn      = new Button("Args: POJO  |  Return: JSON");
    private Button                     _oExecHello2bBtn      = new Button("Args: JSON  |  Return: POJO");
    private Button                     _oExecHello2cBtn      = new Button("Args (Wrapped Object[]): POJO  |  Return: POJO");
    private Button                     _oExecHello2dBtn      = new Button("Args (Wrapped Object[]): JSON  |  Return: POJO");
    private Button                     _oExecHello3aBtn      = new Button("Args (Wrapped Object[]): POJO, JSON, POJO[], null, ArrayList  |  Return: POJO");
    private Button                     _oExecHello4aBtn      = new Button("Args: POJO  |  Return: POJO");
    private Button                     _oExecHello5aBtn      = new Button("Args: JSON  |  Return: JSON");
    private Button                     _oExecHello6aBtn      = new Button("Args: List<String>  |  Return: List<IsSerializable>");
    private Button                     _oExecHello7aBtn      = new Button("Args: String[]  |  Return: String[]");
    private Button                     _oExecHello7bBtn      = new Button("Args: String[][]  |  Return: String[][]");
    
    
    /**
     * Everything is placed into a vertical panel, created on first use.
     */
    public Panel getMainPanel(){
        // Lazy creation means buildUI and any other caller always receive the same VerticalPanel
        // instance.
        if(_oMyMainPanel == null)
            _oMyMainPanel = new VerticalPanel();

        return _oMyMainPanel;
    }
    
    
    /**
     * Adds all of the UI components for this applet.
     */
    protected void buildUI(){
        // Widgets appear in the order they are added, so the sequence of add calls below is the
        // on-screen layout. Calling buildUI more than once would add every widget again and give
        // each button a second click handler, so every click would then run onClick twice.
        Panel     oMainPanel     = getMainPanel();
        // Declared as Object so one variable can hold both labels and spacer panels; each use
        // casts it to the type just assigned to it.
        Object    oWidget        = null; 
        Object	  oInputDataObj  = null;
        Object	  oResultObj     = null;

        // Widths and heights are passed as CSS size strings.
        oMainPanel.setWidth("100%");

        oWidget = new Label("Your Name:");
        oMainPanel.add((Widget)oWidget);
        ((Label)oWidget).addStyleName("main-title-Label");

        oMainPanel.add (_oNameField); 

        // A spacer is a VerticalPanel holding one blank Label with a fixed height. Sections end
        // with a 30-high spacer, a description is followed by a 15-high spacer, and buttons in the
        // same section are separated by 5-high spacers.
        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("30");

        ((Panel)oWidget).add(new Label(" "));

        ///////////////////// Add Age
        oWidget = new Label("Your Age:");
        oMainPanel.add((Widget)oWidget);
        ((Label)oWidget).addStyleName("main-title-Label");

        oMainPanel.add (_oAgeField); 

        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("30");

        ((Panel)oWidget).add(new Label(" "));

        //////////////////////////////////////////////////////////////////////////////////
        ///////////// UI Elements for hello0Endpoint
        //////////////////////////////////////////////////////////////////////////////////
        oWidget = new Label("Call Nortera service endpoint named \"hello0Endpoint\" on the object \"org.melmevio.helloservice.services.HelloServices\". Calls endpoint with primitive arg and returns primitive type");
        oMainPanel.add((Widget)oWidget);
        ((Label)oWidget).addStyleName("main-desc-Label");

        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("15");

        ((Panel)oWidget).add(new Label(" "));

        // Every button shares this applet as its ClickHandler, so all clicks arrive in the single
        // onClick method.
        oMainPanel.add(_oExecHello0aBtn);
        _oExecHello0aBtn.addClickHandler(this); 
        
        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("30");

        ((Panel)oWidget).add(new Label(" "));

        //////////////////////////////////////////////////////////////////////////////////
        ///////////// UI Elements for hello1Endpoints
        //////////////////////////////////////////////////////////////////////////////////

        oWidget = new Label("Call Nortera services endpoint named \"hello1Endpoint\" on the object \"org.melmevio.helloservice.services.HelloServices\". The endpooint/method takes no arguments are returns void.");
        oMainPanel.add((Widget)oWidget);
        ((Label)oWidget).addStyleName("main-desc-Label");

        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("15");

        ((Panel)oWidget).add(new Label(" "));

        oMainPanel.add(_oExecHello1aBtn);
        _oExecHello1aBtn.addClickHandler(this); 

        // This 5-high spacer only separates two buttons that call the same endpoint in different
        // argument forms.
        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("5");

        ((Panel)oWidget).add(new Label(" "));

        oMainPanel.add(_oExecHello1bBtn);
        _oExecHello1bBtn.addClickHandler(this); 

        
        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("30");

        ((Panel)oWidget).add(new Label(" "));

        
        //////////////////////////////////////////////////////////////////////////////////
        ///////////// UI Elements for hello2Endpoints
        //////////////////////////////////////////////////////////////////////////////////

        oWidget = new Label("Call Nortera service endpoint named \"hello2Endpoint\" on the object \"org.melmevio.helloservice.services.HelloServices\". Send \"int\" as argument and returns \"String\" as result.");
        oMainPanel.add((Widget)oWidget);
        ((Label)oWidget).addStyleName("main-desc-Label");

        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("15");

        ((Panel)oWidget).add(new Label(" "));

        oMainPanel.add(_oExecHello2aBtn);
        _oExecHello2aBtn.addClickHandler(this); 

        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("5");

        ((Panel)oWidget).add(new Label(" "));

        oMainPanel.add(_oExecHello2bBtn);
        _oExecHello2bBtn.addClickHandler(this); 

        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("5");

        ((Panel)oWidget).add(new Label(" "));

        oMainPanel.add(_oExecHello2cBtn);
        _oExecHello2cBtn.addClickHandler(this);

        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("5");

        ((Panel)oWidget).add(new Label(" "));

        oMainPanel.add(_oExecHello2dBtn);
        _oExecHello2dBtn.addClickHandler(this);

        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("30");

        ((Panel)oWidget).add(new Label(" "));

        
        //////////////////////////////////////////////////////////////////////////////////
        ///////////// UI Elements for hello3Endpoints
        //////////////////////////////////////////////////////////////////////////////////

        oWidget = new Label("Call Nortera service endpoint named \"hello3Endpoint\" on the object \"org.melmevio.helloservice.services.HelloServices\". Send multiple arguments (must use Object [] for this) and returns object as result.");
        oMainPanel.add((Widget)oWidget);
        ((Label)oWidget).addStyleName("main-desc-Label");

        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("15");

        ((Panel)oWidget).add(new Label(" "));

        oMainPanel.add(_oExecHello3aBtn);
        _oExecHello3aBtn.addClickHandler(this); 

        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("30");

        ((Panel)oWidget).add(new Label(" "));
        
        //////////////////////////////////////////////////////////////////////////////////
        ///////////// UI Elements for hello4Endpoints
        //////////////////////////////////////////////////////////////////////////////////

        oWidget = new Label("Call Nortera service endpoint named \"hello4Endpoint\" on the object \"org.melmevio.helloservice.services.HelloServices\". Send IsSerializable argument and returns IsSerializable as result.");
        oMainPanel.add((Widget)oWidget);
        ((Label)oWidget).addStyleName("main-desc-Label");
        
        
        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("15");

        ((Panel)oWidget).add(new Label(" "));
       
        oMainPanel.add(_oExecHello4aBtn);
        _oExecHello4aBtn.addClickHandler(this);
        
        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("30");

        ((Panel)oWidget).add(new Label(" "));
        
        //////////////////////////////////////////////////////////////////////////////////
        ///////////// UI Elements for hello5Endpoints
        //////////////////////////////////////////////////////////////////////////////////

        oWidget = new Label("Call Nortera service endpoint named \"hello5Endpoint\" on the object \"org.melmevio.helloservice.services.HelloServices\". Send a NON IsSerializable object argument and returns a NON IsSerializable as result. Only JSON can be used to serialize this call since the arguments and return types are not java primatives serializable by GWT and do not implement IsSerializable.");
        oMainPanel.add((Widget)oWidget);
        ((Label)oWidget).addStyleName("main-desc-Label");
        
        
        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("15");

        ((Panel)oWidget).add(new Label(" "));
       
        oMainPanel.add(_oExecHello5aBtn);
        _oExecHello5aBtn.addClickHandler(this);
        
        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("30");

        ((Panel)oWidget).add(new Label(" "));
        
        
        //////////////////////////////////////////////////////////////////////////////////
        ///////////// UI Elements for hello6Endpoints
        //////////////////////////////////////////////////////////////////////////////////

        oWidget = new Label("Call Nortera service endpoint named \"hello6Endpoint\" on the object \"org.melmevio.helloservice.services.HelloServices\". Send a List<String> object argument and returns a List<IsSerializable> as result.");
        oMainPanel.add((Widget)oWidget);
        ((Label)oWidget).addStyleName("main-desc-Label");
        
        
        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("15");

        ((Panel)oWidget).add(new Label(" "));
       
        oMainPanel.add(_oExecHello6aBtn);
        _oExecHello6aBtn.addClickHandler(this);
        
        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("30");

        ((Panel)oWidget).add(new Label(" "));
        
        
        //////////////////////////////////////////////////////////////////////////////////
        ///////////// UI Elements for hello7aEndpoints - String[]
        //////////////////////////////////////////////////////////////////////////////////

        oWidget = new Label("Call Nortera service endpoint named \"hello7aEndpoint\" on the object \"org.melmevio.helloservice.services.HelloServices\". Send a String[] object argument and returns a String[] as result.");
        oMainPanel.add((Widget)oWidget);
        ((Label)oWidget).addStyleName("main-desc-Label");
        
        
        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("15");

        ((Panel)oWidget).add(new Label(" "));
       
        oMainPanel.add(_oExecHello7aBtn);
        _oExecHello7aBtn.addClickHandler(this);
        
        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("30");

        ((Panel)oWidget).add(new Label(" "));
        
        
        //////////////////////////////////////////////////////////////////////////////////
        ///////////// UI Elements for hello7bEndpoints - String[][]
        //////////////////////////////////////////////////////////////////////////////////

        oWidget = new VerticalPanel();
        // This section adds a second 30-high spacer before its label, so 60 of spacing follows the
        // hello7a button instead of the usual 30.
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("30");

        ((Panel)oWidget).add(new Label(" "));
        
        oWidget = new Label("Call Nortera service endpoint named \"hello7bEndpoint\" on the object \"org.melmevio.helloservice.services.HelloServices\". Send a String[][] object argument and returns a String[][] as result.");
        oMainPanel.add((Widget)oWidget);
        ((Label)oWidget).addStyleName("main-desc-Label");
        
        
        oWidget = new VerticalPanel();
        oMainPanel.add((Widget)oWidget);
        ((Panel)oWidget).setHeight("15");

        ((Panel)oWidget).add(new Label(" "));
       
        oMainPanel.add(_oExecHello7bBtn);
        _oExecHello7bBtn.addClickHandler(this);
        
    }
    
        
    /**
     * Validates the name and age fields, then calls the service endpoint that belongs to the clicked button.
     * The arguments to the service can be a POJO, JSON, or a wrapped Object[].  
     * The return value can also be a POJO or JSON.
     */
    public void onClick(ClickEvent oEvent) {
    	
        // Demo mode is checked first, so no validation alert or service call happens in that mode.
        if (this.getMode() == Mode.DEMO){
            Window.alert("Sorry, you can't perform this action in Demo Mode");
            return;
        }
    	
        
        //check inputs from screen, only pass along valid inputs from user
        int iAge;
        // The age is parsed here once and captured as iAge by the anonymous callbacks and argument
        // builders below.
        String zAge = _oAgeField.getText();

        try
        {
            // Integer.parseInt does not trim. An input of "42" gives 42, but " 42", "", "4.2" or
            // "99999999999" (beyond int range) each throw NumberFormatException and reach the
            // "valid age" alert.
            iAge = Integer.parseInt(zAge);

            // Zero and negatives parse successfully but are rejected here. "0" and "-5" both show
            // this alert and stop the click.
            if (iAge < 1)
            {
                Window.alert("Your age is not a valid number. Try again please.");
                return;
            } 
        } catch (NumberFormatException nfe)
        {
            Window.alert("Please provide a valid age");
            return;
        }   

        String zName = _oNameField.getText();

        // Whitespace-only names are rejected because the length is checked after trim: "   " trims
        // to length 0.
        if (zName == null || zName.trim().length() < 1)
        {
            Window.alert("Please provide your name");
            return;
        }
        
        
        // Each endpoint is addressed by a URL whose path ends in the endpoint name. The hello7a
        // button uses zHello7Url and the hello7b button uses zHello7bUrl.
        String zHello0Url = "nortera://org.melmevio.helloservice.services.HelloService/hello0Endpoint";
        String zHello1Url = "nortera://org.melmevio.helloservice.services.HelloService/hello1Endpoint";
        String zHello2Url = "nortera://org.melmevio.helloservice.services.HelloService/hello2Endpoint";
        String zHello3Url = "nortera://org.melmevio.helloservice.services.HelloService/hello3Endpoint";
        String zHello4Url = "nortera://org.melmevio.helloservice.services.HelloService/hello4Endpoint";
        String zHello5Url = "nortera://org.melmevio.helloservice.services.HelloService/hello5Endpoint";
        String zHello6Url = "nortera://org.melmevio.helloservice.services.HelloService/hello6Endpoint";
        String zHello7Url = "nortera://org.melmevio.helloservice.services.HelloService/hello7Endpoint";
        String zHello7bUrl = "nortera://org.melmevio.helloservice.services.HelloService/hello7bEndpoint";
        String zHello8Url = "nortera://org.melmevio.helloservice.services.HelloService/hello8Endpoint";
        String zHello9Url = "nortera://org.melmevio.helloservice.services.HelloService/hello9Endpoint";
        

        // Only one branch runs per click, chosen by which button raised the event. A source
        // matching none of the buttons falls through with no call.
        if (oEvent.getSource().equals(_oExecHello0aBtn)) 
        {
	         // A POJO callback receives the decoded result as a plain Object, which each branch
	         // casts to the type it expects.
	         UniversalClientPOJOCallback oCB = new UniversalClientPOJOCallback(){

				@Override
				public void onUniversalClientSuccess(Object oResults) 
				{
					// The result is cast to Integer and then auto-unboxed into an int.
					int  iResult = (Integer)oResults;
					Window.alert("Primitive int value returned = " + iResult);
				}

				@Override
				public void onFailure(Throwable error) {
					Window.alert("Error during UniversalClient call: " + error.getMessage());
					
				}
	        	 
	         };	
	         

	         // This call sends the constant 33, not the age entered by the user.
	         Integer iHello = Integer.valueOf(33);
	         
	         getContext().getUniversalClient().send(zHello0Url, iHello, oCB);
	         
	         
        }else if (oEvent.getSource().equals(_oExecHello1aBtn))
        {
            // A JSON callback receives the raw JSONValue. This one ignores the value and only
            // reports success.
            UniversalClientJSONCallback oCB = new UniversalClientJSONCallback(){

				@Override
				public void onUniversalClientSuccess(JSONValue oVal) 
				{
					Window.alert("Success");
				}

				@Override
				public void onFailure(Throwable error) {
					Window.alert("Error during UniversalClient call: " + error.getMessage());
					
				}
	        	 
	         };	
	         
	         // The two-argument send overload passes no argument at all, unlike hello1b, which
	         // reaches the same endpoint with an empty array.
	         getContext().getUniversalClient().send(zHello1Url, oCB);
        	
        } else if (oEvent.getSource().equals(_oExecHello1bBtn))
        {
	         UniversalClientJSONCallback oCB = new UniversalClientJSONCallback(){

				@Override
				public void onUniversalClientSuccess(JSONValue oVal) 
				{
					Window.alert("Success");
				}

				@Override
				public void onFailure(Throwable error) {
					Window.alert("Error during UniversalClient call: " + error.getMessage());
					
				}
	        	 
	         };	
	         
	         Object oObject[] = new Object[0]; //empty array for a call without arguments
	         // The empty array goes through the same Object[] overload used for multi-argument
	         // calls, so the endpoint receives zero wrapped arguments.
	         getContext().getUniversalClient().send(zHello1Url, oObject, oCB);
            
        } else if (oEvent.getSource().equals(_oExecHello2aBtn))
        {
            UniversalClientJSONCallback oCB = new UniversalClientJSONCallback(){

				@Override
				public void onUniversalClientSuccess(JSONValue oVal) 
				{
					// A null JSON result is reported as success, not treated as an error.
					if(oVal != null)
					{
						JSONObject   oJSONResult = null;
						
						try {
							// The result is expected as an object like {"string":"..."}. If it is
							// not an object, or the "string" key is missing or not a string,
							// isObject, get or isString returns null. The chained call then
							// throws, and the catch below reports it.
							String zResult = oVal.isObject().get("string").isString().stringValue(); 
							Window.alert("Success: " + zResult);
						} catch (Throwable oThrowable) 
						{
							// The catch takes any Throwable, so a null-pointer failure from the
							// chain above also lands here.
							Window.alert("Error: Problem parsing JSON result - " + oThrowable.getMessage());
						}
					}else
					{
						Window.alert("Success: Result is null");
					}
				}

				@Override
				public void onFailure(Throwable error) {
					Window.alert("Error during UniversalClient call: " + error.getMessage());
					
				}
	        	 
	         };	
	         
	         
	         // The age is boxed and sent as a single Java object, not as JSON or inside an array.
	         getContext().getUniversalClient().send(zHello2Url, new Integer(iAge), oCB); 
            
        } else if (oEvent.getSource().equals(_oExecHello2bBtn))
        {
            UniversalClientPOJOCallback oCB = new UniversalClientPOJOCallback(){

				@Override
				public void onUniversalClientSuccess(Object oResultObj) 
				{
					// The callback expects the server's reply to decode as a String, whichever
					// argument form was sent.
					String  zResult = (String)oResultObj;
					Window.alert("Success: " + zResult);
				}

				@Override
				public void onFailure(Throwable error) {
					Window.alert("Error during UniversalClient call: " + error.getMessage());
					
				}
	        	 
	         };	
	         
	         
	         //the JSON value is keyed by the argument's full Java class name
	         JSONObject oJSONIntegerObj = new JSONObject();
	         // For an age of 42 this sends {"java.lang.Integer":42}, the same class-name-keyed
	         // layout MoreInputDataJSONWrapper uses.
	         oJSONIntegerObj.put("java.lang.Integer", new JSONNumber(iAge) );
	         
	         getContext().getUniversalClient().send(zHello2Url, oJSONIntegerObj, oCB); 
	            
        } else if (oEvent.getSource().equals(_oExecHello2cBtn))
        {
            UniversalClientPOJOCallback oCB = new UniversalClientPOJOCallback(){

				@Override
				public void onUniversalClientSuccess(Object oResultObj) 
				{
					String  zResult = (String)oResultObj;
					Window.alert("Success: " + zResult);
				}

				@Override
				public void onFailure(Throwable error) {
					Window.alert("Error during UniversalClient call: " + error.getMessage());
					
				}
	        	 
	         };	
	         
	         
	         // Wrapping the single Integer in a one-element Object[] sends it through the
	         // multi-argument form to the same endpoint as hello2a and hello2b.
	         Object oArgs[] = new Object[1];
	         oArgs[0] = new Integer(iAge);
	         
	         getContext().getUniversalClient().send(zHello2Url, oArgs, oCB); 
            
        } else if (oEvent.getSource().equals(_oExecHello2dBtn))
        {
            UniversalClientPOJOCallback oCB = new UniversalClientPOJOCallback(){

				@Override
				public void onUniversalClientSuccess(Object oResultObj) 
				{
					String  zResult = (String)oResultObj;
					Window.alert("Success: " + zResult);
				}

				@Override
				public void onFailure(Throwable error) {
					Window.alert("Error during UniversalClient call: " + error.getMessage());
					
				}
	        	 
	         };	
	         
	         
	         //the JSON value is keyed by the argument's full Java class name
	         JSONObject oJSONIntegerObj = new JSONObject();
	         oJSONIntegerObj.put("java.lang.Integer", new JSONNumber(iAge) );
	         
	         Object oArgs[] = new Object[1];
	         // The class-name-keyed JSON object can itself be one element of the wrapped argument
	         // array, mixing both forms.
	         oArgs[0] = oJSONIntegerObj;
	         
	         getContext().getUniversalClient().send(zHello2Url, oArgs, oCB); 
            
        } else if (oEvent.getSource().equals(_oExecHello3aBtn))
        {
	         UniversalClientPOJOCallback oCB = new UniversalClientPOJOCallback(){

				@Override
				public void onUniversalClientSuccess(Object oResultObj) 
				{
					if(oResultObj != null)
					{
						// Null is checked first so the cast and getResult call run only on a real
						// result.
						SomeReturnData oReturnData = (SomeReturnData)oResultObj;
						Window.alert("Success: " + oReturnData.getResult());
					}else
					{
						Window.alert("Success: Result is NULL");
					}
				}

				@Override
				public void onFailure(Throwable error) {
					Window.alert("Error during UniversalClient call: " + error.getMessage());
					
				}
	        	 
	         };	
	         
	         

	         
	         // Only the name is set here, so the wrapper keeps its default age of 0. For a name n
	         // it yields {"org.melmevio.helloservice.services.MoreInputData":{"name":n,"age":0}}.
	         MoreInputDataJSONWrapper oSomeJSONData = new MoreInputDataJSONWrapper();
	         oSomeJSONData.setName(zName); 
	         
	         int oMatrix[][] = new int [2][2];
	         oMatrix[0][0] = 11;
	         oMatrix[0][1] = 21;
	         oMatrix[1][0] = 31;
	         oMatrix[1][1] = 41;
	         
	         List<String> oList = new ArrayList<String>();
	         oList.add("1");
	         oList.add("2");
	         
	         SomeInputData oData = new SomeInputData();  // POJO
	         oData.setAge(iAge);
	         
	         // Five arguments are sent in this array order: JSON object, POJO, String[], null and
	         // List.
	         Object oArgs[] = new Object[5];
	         oArgs[0] = oSomeJSONData.getJSONObject();
	         oArgs[1] = oData;
	         oArgs[2] = new String[]{"a","b","c"};
	         // An explicit null element is sent as an argument value in its own right.
	         oArgs[3] = null;
	         oArgs[4] = oList;
	         
	         getContext().getUniversalClient().send(zHello3Url, oArgs, oCB);
	            
        }else if (oEvent.getSource().equals(_oExecHello4aBtn))
        {
	         UniversalClientPOJOCallback oCB = new UniversalClientPOJOCallback(){

				@Override
				public void onUniversalClientSuccess(Object oResultObj) 
				{
					if(oResultObj != null)
					{
						SomeReturnData oReturnData = (SomeReturnData)oResultObj;
						Window.alert("Success: " + oReturnData.getResult());
					}else
					{
							Window.alert("Success: Result is NULL");
					}
				}

				@Override
				public void onFailure(Throwable error) {
					Window.alert("Error during UniversalClient call: " + error.getMessage());
					
				}
	        	 
	         };	
	         
	         
	         // Unlike the hello3 POJO, this one carries both the name and the age.
	         SomeInputData oData = new SomeInputData();
	         oData.setName(zName);
	         oData.setAge(iAge);
	         
	         getContext().getUniversalClient().send(zHello4Url, oData, oCB); 
        	
        } else if (oEvent.getSource().equals(_oExecHello5aBtn))
        {
	         UniversalClientJSONCallback oCB = new UniversalClientJSONCallback(){

				@Override
				public void onUniversalClientSuccess(JSONValue oResultObj) 
				{
					// When the result is null this callback shows no alert at all, unlike the
					// hello3 and hello4 handlers.
					if(oResultObj != null)
					{
						MoreReturnDataJSONWrapper oReturnData = null;
						
						try {
							// isObject returns null for a non-object value. The wrapper's
							// construction or getResult call may then throw, and the catch reports
							// that as a parsing problem.
							oReturnData = new MoreReturnDataJSONWrapper(oResultObj.isObject());
							Window.alert("Success: " + oReturnData.getResult());
						} catch (Throwable oThrowable) 
						{
							Window.alert("Error: Problem parsing JSON result - " + oThrowable.getMessage());
						}
						
					}
				}

				@Override
				public void onFailure(Throwable error) {
					Window.alert("Error during UniversalClient call: " + error.getMessage());
					
				}
	        	 
	         };	
	         
	         
	         // Both fields are written into the nested object, e.g. age 42 gives
	         // {"org.melmevio.helloservice.services.MoreInputData":{"name":n,"age":42}}.
	         MoreInputDataJSONWrapper oSomeJSONData = new MoreInputDataJSONWrapper();
	         oSomeJSONData.setName(zName);
	         oSomeJSONData.setAge(iAge);
	         
	         // The raw JSONObject is sent, not the wrapper itself.
	         getContext().getUniversalClient().send(zHello5Url, oSomeJSONData.getJSONObject(), oCB);
        	
        } else if (oEvent.getSource().equals(_oExecHello6aBtn))
        {
	         UniversalClientPOJOCallback oCB = new UniversalClientPOJOCallback(){

				@Override
				public void onUniversalClientSuccess(Object oResultObj) 
				{
					if(oResultObj != null)
					{
						try
						{
							// The element type is unchecked at this cast. A list whose items are
							// not StringWrapper fails inside the loop, and the catch below reports
							// it.
							List<StringWrapper> oList = (List < StringWrapper >)oResultObj;
							String zResponse = "";
							for(StringWrapper oSW : oList)
							{
								// Each value is followed by ": ". Values "Step 1" and "Step 2"
								// build "Step 1: Step 2: ".
								zResponse = zResponse + oSW.getVal() + ": ";
							}
							
							Window.alert("Success: These are List<String> elements sent as arguments " + zResponse);
							
						}catch (Throwable oThrowable)
						{
							Window.alert("Error: Problem parsing result - " + oThrowable.getMessage());
						}
						
					}  
				}

				@Override
				public void onFailure(Throwable error) {
					Window.alert("Error during UniversalClient call: " + error.getMessage());
					
				}
	        	 
	         };	
	         
	         
	         // Five plain strings are sent as one List argument. The reply is read back as a list
	         // of StringWrapper objects, not Strings.
	         List<String> oList = new ArrayList<String>();
	         oList.add("Step 1");
	         oList.add("Step 2");
	         oList.add("Step 3");
	         oList.add("Step 4");
	         oList.add("Step 5");
	         
	         getContext().getUniversalClient().send(zHello6Url, oList, oCB);
        	
        }else if (oEvent.getSource().equals(_oExecHello7aBtn))
        {
	         UniversalClientPOJOCallback oCB = new UniversalClientPOJOCallback(){

				@Override
				public void onUniversalClientSuccess(Object oResultObj) 
				{
					if(oResultObj != null)
					{
						try
						{
							String zResponse = "";
							// The reply must decode as a String[]. Any other type throws here and
							// is reported by the catch.
							String oaStringArray[] = (String []) oResultObj;
							
							for(int j=0; j < oaStringArray.length; j++)
							{
								// Each element is followed by ": ", so a reply of ["A","B","C"]
								// displays "A: B: C: ".
								zResponse = zResponse + oaStringArray[j] + ": ";
							}
							
							Window.alert("Success: These are String[] elements sent as arguments " + zResponse);
							
						}catch (Throwable oThrowable)
						{
							Window.alert("Error: Problem parsing result - " + oThrowable.getMessage());
						}
						
					}  
				}

				@Override
				public void onFailure(Throwable error) {
					Window.alert("Error during UniversalClient call: " + error.getMessage());
					
				}
	        	 
	         };	
	         
	         
	         String oStringArray[] = new String[]{"A","B","C"};
	         
	         getContext().getUniversalClient().send(zHello7Url, oStringArray, oCB);
        
        }else if (oEvent.getSource().equals(_oExecHello7bBtn))
        {
	         UniversalClientPOJOCallback oCB = new UniversalClientPOJOCallback(){

				@Override
				public void onUniversalClientSuccess(Object oResultObj) 
				{
					if(oResultObj != null)
					{
						try
						{
							String zResponse = "";
							// The reply must decode as a two-dimensional String array; the outer
							// length is the row count.
							String oaStringArray[][] = (String [][]) oResultObj;
							
							for(int j=0; j < oaStringArray.length; j++)
							{
								// Each row is rendered with Arrays.toString, so
								// [["A","B"],["C","D"]] displays "[A, B]: [C, D]: ".
								zResponse = zResponse + java.util.Arrays.toString(oaStringArray[j]) + ": ";
							}
							
							Window.alert("Success: These are String[][] elements sent as arguments " + zResponse);
							
						}catch (Throwable oThrowable)
						{
							Window.alert("Error: Problem parsing result - " + oThrowable.getMessage());
						}
						
					}  
				}

				@Override
				public void onFailure(Throwable error) {
					Window.alert("Error during UniversalClient call: " + error.getMessage());
					
				}
	        	 
	         };	
	         
	         
	         // A 2x2 array fills every element, so the request holds no null entries.
	         String oaStringArray[][] = new String[2][2];
	         oaStringArray[0][0] = "A";
	         oaStringArray[0][1] = "B";
	         oaStringArray[1][0] = "C";
	         oaStringArray[1][1] = "D";
	         
	         getContext().getUniversalClient().send(zHello7bUrl, oaStringArray, oCB);
        } 
    }
    

}
