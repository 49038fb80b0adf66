/*
 * Turns a dictionary of configuration properties for one spillway into checked values held by
 * getter fields. The constructor reads service.pid, name, data subscriptions and destination
 * straight from the dictionary, and each of these must be present and non-empty. Description,
 * process type and store-forward name come instead through bnd's Configurable view of
 * SpillwayImpl.Configuration and are not checked here. A failed check logs a localized message and
 * throws SpillwayException, so no object is built. Only the store-forward name can be changed
 * after construction.
 */
package com.ge.dspmicro.hoover.impl.spillway;

import aQute.bnd.annotation.metatype.Configurable;

import com.ge.dspmicro.hoover.api.spillway.SpillwayException;
import com.ge.dspmicro.hoover.impl.util.HooverResources;

import java.util.Arrays;
import java.util.Dictionary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpillwayConfig {
	
	private static HooverResources _resources = HooverResources.getInstance();
	private static Logger _logger = LoggerFactory.getLogger(SpillwayConfig.class);
	/**
	 * Splits on a pipe and any whitespace around it, so "a | b|c" gives ["a", "b", "c"].
	 */
	public static final String SPLIT_PATTERN			 = "\\s*\\|\\s*";
	public static final String SPILLWAY_NAME            = "com.ge.dspmicro.hoover.spillway.name";
    public static final String SPILLWAY_DESCRIPTION     = "com.ge.dspmicro.hoover.spillway.description";
    public static final String SPILLWAY_DATA_SUBSCRIPTIONS  = "com.ge.dspmicro.hoover.spillway.dataSubscriptions";
    public static final String SPILLWAY_DESTINATION     = "com.ge.dspmicro.hoover.spillway.destination";
    public static final String SPILLWAY_PROCESS_TYPE    = "com.ge.dspmicro.hoover.spillway.processType";
    public static final String STOREFORWARD_NAME        = "com.ge.dspmicro.hoover.spillway.storeforward";
    
	private String spillwayServiceId;
	private String name;
	private String description;
	private String[] dataSubscriptions;
	private String destination;
	private String processType;
	private String storeForwardName;

	/**
	 * The checks run in the order of the assignments below, so a dictionary missing both the pid
	 * and the name reports only the pid.
	 */
	public SpillwayConfig(Dictionary<?,?> configProperties) {
		// Use bnd's Configurable to map the configuration properties
		// onto the Configuration interface
		SpillwayImpl.Configuration config = Configurable.createConfigurable( SpillwayImpl.Configuration.class, configProperties );

		spillwayServiceId = parseSpillwayServiceId( configProperties );
		name = parseName( configProperties );
		description = config.description();
		dataSubscriptions = parseDataSubscriptions( configProperties );
		destination = parseDestination( configProperties );
		processType = config.processType();
		storeForwardName = config.storeforward();
	                

	    // The guard keeps the multi-line toString from being built when debug logging is off.
	    if ( _logger.isDebugEnabled() ) {
	    	_logger.debug( this.toString() );
	    }
	}
	
	@Override
	public String toString() {
	    return 	"Spillway Config: " +
	    		"\n\t spillwayId=" + spillwayServiceId +
	    		"\n\t name=" + name +
	            "\n\t description=" + description +
	            "\n\t dataSubscriptions="  + Arrays.toString( dataSubscriptions ) +
	            "\n\t destination=" + destination +
	            "\n\t processType=" + processType +
	            "\n\t storeforward=" + storeForwardName;
	}

	//---------------------------------------------------------------------------
    //  Config parsing
    //---------------------------------------------------------------------------
    private String parseSpillwayServiceId( Dictionary<?, ?> props ) {
        // The pid must be stored as a String, and an absent or empty value stops construction.
        String value = (String)props.get( "service.pid" ); 
        
        if( value == null || value.length() == 0 ){
            String msg = _resources.getString( "SpillwayProperties.service.pid.not.found" );
            _logger.error( msg );
            throw new SpillwayException( msg );
        }
        return value;
    }

    public String getSpillwayServiceId() {
        return spillwayServiceId;
    }

    private String parseName( Dictionary<?, ?> props ) {
        String value = (String)props.get( SPILLWAY_NAME ); 
        
        if( value == null || value.isEmpty() ){
            String msg = _resources.getString( "SpillwayProperties.name.invalid" );
            _logger.error( msg );
            throw new SpillwayException( msg );
        }
        return value;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
    
    /**
     * Accepts either a String[] or any other object, which is read through its toString and split
     * on pipes. " a | b " gives [" a", "b "] from split and then ["a", "b"] after the trim loop.
     */
    private String[] parseDataSubscriptions( Dictionary<?, ?> props ) {
        Object objectValue = props.get( SPILLWAY_DATA_SUBSCRIPTIONS );
        // invalidDataSubscription throws, so a null value never reaches the toString call below.
        if( objectValue == null ){
            invalidDataSubscription();
        }
        
        if( objectValue instanceof String[] ){
            // An empty array is rejected, while a non-empty one is returned as given, without
            // trimming or splitting.
            if( ((String[]) objectValue).length == 0 ) invalidDataSubscription();
            return (String[]) objectValue;
        }
     
        String stringValue = objectValue.toString();
        if( stringValue.length() > 0 ){
            String[] subs = stringValue.split(SPLIT_PATTERN);
            for (int i = 0; i < subs.length; i++) {
            	// The split pattern removes whitespace around each pipe but not at the two ends of
            	// the whole string, so the first and last parts need this trim.
            	subs[i] = subs[i].trim();
            }
            return subs;
        }
        
      // An empty string is rejected, and the following return only satisfies the compiler because
      // this call throws.
      invalidDataSubscription();
      return new String[]{};
        
    }

    public String[] getDataSubscriptions() {
        return dataSubscriptions;
    }
              
    public String getDestination() {
        return destination;
    }

    private String parseDestination( Dictionary<?, ?> props ) {
        String value = (String)props.get( SPILLWAY_DESTINATION ); 
        
        if( value == null || value.isEmpty() ){
            String msg = _resources.getString( "SpillwayProperties.destination.invalid" );
            _logger.error( msg );
            throw new SpillwayException( msg );
        }
        return value;
    }

    public String getProcessType() {
        return processType;
    }

    /**
     * Logs and throws on every call, so callers can treat it as the end of parsing.
     */
    private void invalidDataSubscription() {
        String msg = _resources.getString( "SpillwayProperties.dataSubscriptions.invalid" );
        _logger.error( msg );
        throw new SpillwayException( msg );        
    }

    public String getStoreForwardName() {
        return storeForwardName;
    }
  
    /**
     * Replaces the store-forward name read from the Configurable view at construction.
     */
    public void setStoreForwardName(String storeforward) {
    	storeForwardName = storeforward;
    }
}
