/*
 * Loads named SQL query definitions from XML, either from files under a configured root directory
 * or from classpath resources, and turns a query's statement into executable SQL with an ordered
 * bind-parameter array. getQuery parses the XML through the inner SAX handler, optionally caches a
 * file's queries, and merges in a parent query named by the extends attribute. getSqlInfo first
 * renders the statement with FreeMarker against the context parameters. processSqlInfo then
 * replaces bracketed placeholders such as [name] or [func(a, b)] with SQL fragments produced by
 * FunctionHelper. A shared default instance is created lazily from the web root's WEB-INF/querys
 * directory.
 */
package com.renletro.framework.commonquery.config;

import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.PropertyUtil;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.QueryException;
import com.renletro.framework.commonquery.func.EvalResult;
import com.renletro.framework.commonquery.func.FunctionHelper;
import com.renletro.framework.commonquery.func.FunctionParam;
import com.renletro.framework.core.Constants;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class QueryConfig{
	private Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * 从类路径资源加载查询配置；作为装载模式时不缓存查询
	 */
	public final static int CONFIG_RESOURCE = 1;
	
	/**
	 * 从配置目录下的文件加载查询配置
	 */
	public final static int CONFIG_FILE = 0;
	
	/**
	 * Read by getQuery and the handler. In CONFIG_RESOURCE mode every call reparses the XML and
	 * the handler keeps only the requested query; in any other mode all queries of a file are
	 * stored in QUERY_CACHE.
	 */
	private int LOAD_MODE = CONFIG_RESOURCE; 
	
	/**
	 * The outer key is the file path passed to getQuery and the inner key is the query code; the
	 * handler fills the inner map while parsing.
	 */
	private Map<String, Map<String, Query>> QUERY_CACHE = new StringHashMap<Map<String,Query>>(true);

	private Map<String, ResultSetHandler> resultHandlerMap = new StringHashMap<ResultSetHandler>(true);
	
	private String configRoot = null;
	private SAXParserFactory saxFactory = null;
	
	/**
	 * One name character: a word character or any character above U+00FF, so names written in
	 * non-Latin scripts are accepted.
	 */
	private String varNameReg = "(\\w|[^\\x00-\\xff])";
	/**
	 * A parameter name may be a dotted path such as user.id, which getParamValue walks.
	 */
	private String paramNameReg = varNameReg + "+(\\.|"+varNameReg+")*"; 
	/**
	 * Optional type suffix after whitespace, e.g. the "long" in [id long].
	 */
	private String paramTypeReg = "(\\s*\\w*)?";
	private String paramReg = paramNameReg + paramTypeReg;
	/**
	 * Matches a function placeholder like [in(ids list, status)]: a word name, then zero or more
	 * comma-separated parameters in parentheses, all inside square brackets.
	 */
	private String funcReg = "\\[\\w+\\(\\s*("+paramReg+"(\\s*,\\s*"+paramReg+")*){0,1}\\s*\\)\\]";
	private String varReg = "\\["+paramReg+"\\]";
	/**
	 * The function form comes first in the alternation, so a bracketed call is matched as a call
	 * rather than as a variable.
	 */
	private String funcVarReg = funcReg+"|"+varReg;
	/**
	 * Splitting [in(ids list, x)] on these delimiters yields "", "in", "ids list", " x";
	 * processSqlInfo skips the empty tokens.
	 */
	private String funcSplitReg = "\\[|\\(|,|\\)|\\]";
	
	private Pattern pattern = Pattern.compile(funcVarReg);
	private Pattern funcPattern = Pattern.compile(funcReg);	
	private Pattern varPattern = Pattern.compile(varReg);
	
	private static QueryConfig DEFAULT_CONFIG = null;
	/**
	 * 
	 * @param configPath  查询配置文件的总目录
	 */
	private QueryConfig( String configPath ) throws Exception{
		this.configRoot = configPath;
		saxFactory = SAXParserFactory.newInstance( );
		try {
			// External general and parameter entities and external DTDs are switched off, so
			// parsing reads only the given input.
			saxFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			saxFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			saxFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		} catch (Exception e) {
			//解析器不支持这些特性时沿用默认设置
		}
	}
	
	public static QueryConfig createConfig( String configPath ) throws Exception{
		QueryConfig cfg = new QueryConfig( configPath );
		
		return cfg;
	}
	
	/**
	 * Created lazily on first use; initDefault discards any creation exception and leaves
	 * DEFAULT_CONFIG as it was.
	 */
	public static QueryConfig defaultConfig(){
		if( DEFAULT_CONFIG == null ){
			initDefault( Constants.getWebRoot( ) + "/WEB-INF/querys" );
		}
		return DEFAULT_CONFIG;
	}
	
	public static void initDefault( String dir ){
		try {
			DEFAULT_CONFIG = QueryConfig.createConfig( dir );
		} catch (Exception e) {
		}
	}
	
	/**
	 * type picks the source: CONFIG_FILE reads a file under configRoot, and any other value reads
	 * a classpath resource.
	 */
	public Query getQuery( String file, String queryId, int type ) throws QueryException {
		Query qry = null;
		if( LOAD_MODE == CONFIG_RESOURCE ){
			if( type == CONFIG_FILE )
				qry = loadQuery( file, queryId );
			else
				qry = loadResourceQuery( file, queryId );
		}else{
			// On the first request for a file, an empty map is registered before parsing, because
			// the handler stores each parsed query into QUERY_CACHE.get(file); the requested query
			// is then read from that map.
			Map<String, Query> qryMap = QUERY_CACHE.get( file );
			if( qryMap == null ){
				qryMap = new StringHashMap<Query>(true);
				QUERY_CACHE.put( file, qryMap );
				
				if( type == CONFIG_FILE )
					qry = loadQuery( file, queryId );
				else
					qry = loadResourceQuery( file, queryId );
			}
			qry = qryMap.get( queryId );
			if( qry == null )
				throw new QueryException( null, "配置文件 [" + file + "] 中不存在id为 [" + queryId + "] 的查询" ).setType( 0 );
		}
		
		qry.setConfigType( type );
		String extendsQuery = qry.getExtendQuery( );
		if( !StringUtil.isNull( extendsQuery ) ){//继承父查询
			try{
				// extends holds either "queryId" or "file;queryId", and a relative file is
				// resolved against the current file's directory. With file "/com/a/b.xml",
				// "c.xml;q2" names q2 in "/com/a/c.xml", while "/x/y.xml;q3" is used as is.
				String[] extInfo = extendsQuery.trim( ).split( ";" );
				// E.g. ";" splits to an empty array.
				if( extInfo.length < 1 ){
					log.debug( "不正确的继承写法 [" + extendsQuery + "]，忽略处理" );;
				}else{
					if( extInfo.length < 2 ){
						queryId = extInfo[0].trim( );
					}else{
						if( extInfo[0].startsWith( "/" ) )
							file = extInfo[0].trim( );
						else{
							int tmpIdx = file.lastIndexOf( "/" );
							if( tmpIdx >= 0 )
								file = file.substring( 0, tmpIdx + 1 ) + extInfo[0].trim( );
							else
								file = extInfo[0].trim( );
						}
						queryId  = extInfo[1].trim( );
					}
					// The parent is parsed directly rather than through getQuery, so its own
					// extends attribute is not resolved here.
					Query parentQry = null;
					if( type == CONFIG_FILE )
						parentQry = loadQuery( file, queryId );
					else
						parentQry = loadResourceQuery( file, queryId );;
					if( parentQry != null )
						qry.extend( parentQry, 1 );
					else
						log.debug( "未能装载父查询 [" + extendsQuery + "]" );
				}
			}catch( Exception ex ){
				log.debug( "查询 [" + qry.getCode( ) + "] 无法继承 [" + extendsQuery + "]，原因：" + ex.getMessage( ) );;
				// At this point file and queryId name the parent, so the exception reports the
				// parent that failed to load.
				throw new QueryException( ex ).setType( 0 ).setQuery( type, file, queryId );
			}
		}
		
		return qry;
	}
	
	public SqlInfo getSqlInfo( Query qry, QueryContext cxt ) throws QueryException {
		return getSqlInfo( qry.getStmt( ), cxt );
	}
	public SqlInfo getSqlInfo( String sql, QueryContext cxt ) throws QueryException {
		try{
			Map<String, Object> root = new StringHashMap<Object>( );
			root.putAll( cxt.getParams( ) );
			
			// Template directives are resolved first; only the placeholders left in the rendered
			// text reach processSqlInfo.
			String newSql = FreeMarkerUtil.process( sql, root );
			root.putAll( cxt.getParams( ) );//func()方法在渲染时加入cxt参数的变量
			return processSqlInfo( newSql, root, cxt );
		}catch( QueryException qe ){
			throw qe;
		}catch( Exception e ){
			throw new QueryException( e ).setType( 2 );
		}
	}
	
	
	/**
	 * Copies the SQL text between matches unchanged and replaces each placeholder with the
	 * fragment returned by FunctionHelper.eval. Each result's bind values are appended to
	 * allParam, so the params array follows the order of the placeholders in the text.
	 */
	public SqlInfo processSqlInfo( String sql, Map<String, Object> params, QueryContext cxt ) throws QueryException{
		SqlInfo info = new SqlInfo( );
		
		StringBuffer sb = new StringBuffer( );
		Matcher matcher = pattern.matcher( sql );
		List<FunctionParam> funcParams = new ArrayList<FunctionParam>( );
		List<Object> allParam = new ArrayList<Object>( );
		
		int lastEndIndex = 0;
		try{
			while( matcher.find( ) ){
				int start = matcher.start( );
				sb.append( sql, lastEndIndex, start );
				
				lastEndIndex = matcher.end( );
				// The list is reused for every match, so it is cleared before this call's
				// parameters are collected.
				funcParams.clear( );
				
				String group = matcher.group( );
				if( funcPattern.matcher( group ).matches( ) ){
					//函数调用
					String[] tmp = group.split( funcSplitReg );
					String funcName = null;
					// The first non-empty token is the function name; each later token is "name
					// [type]", split on whitespace.
					for( int i = 0; i < tmp.length; i ++ ){
						if( StringUtil.isNull( tmp[i] ) )
							continue;
						if( funcName == null ){
							funcName = tmp[i].trim( );
						}else{
							String[] p = tmp[i].trim( ).split( "\\s+" );
							FunctionParam fp = new FunctionParam( );
							fp.setName( p[0].trim( ) );
							fp.setValue( this.getParamValue( fp.getName( ), params ) );
							if( p.length > 1 )
								fp.setType( p[1].trim( ) );
							funcParams.add( fp );
						}
					}
					EvalResult r = FunctionHelper.eval( funcName, cxt, funcParams.toArray( new FunctionParam[ funcParams.size( ) ] ) );
					sb.append( r.getEvalSql( ) );
					if( r.getEvalParam( ) != null && r.getEvalParam( ).length > 0 )
						allParam.addAll( Arrays.asList( r.getEvalParam( ) ) );
				}else if( Pattern.matches( varReg, group ) ){
					//变量
					String[] tmp = group.split( funcSplitReg );
					String varName = null;
					// For [user.id long] the split gives "", "user.id long"; the loop takes the
					// first non-empty token and stops.
					for( int i = 0; i < tmp.length; i ++ ){
						if( StringUtil.isNull( tmp[i] ) )
							continue;					
						if( varName == null ){
							varName = tmp[i].trim( );
							break;
						}
					}
					String[] p = varName.split( " " );
					FunctionParam fp = new FunctionParam( );
					fp.setName( p[0].trim( ) );
					fp.setValue( this.getParamValue( fp.getName( ), params ) );
					if( p.length > 1 )
						fp.setType( p[1].trim( ) );
					
					// A null function name asks FunctionHelper to evaluate the single variable.
					EvalResult r = FunctionHelper.eval( null, cxt, fp );
					sb.append( r.getEvalSql( ) );
					if( r.getEvalParam( ) != null && r.getEvalParam( ).length > 0 )
						allParam.addAll( Arrays.asList( r.getEvalParam( ) ) );
				}else{
					// Reached when the group fully matches neither form; the catch below wraps it
					// as a type 2 QueryException.
					throw new Exception( "不正确的表达式 [" + group + "]" );
				}
			}
		}catch( QueryException qe ){
			throw qe;
		}catch( Exception ex ){
			throw new QueryException( ex ).setType( 2 );
		}
		
		// Text after the last placeholder, or the whole SQL when nothing matched.
		sb.append( sql, lastEndIndex, sql.length( ) );
		
		info.setSql( sb.toString( ) );
		info.setParams( allParam.toArray( ) );

		return info;
	}
	
	@SuppressWarnings("unchecked")
	public void processQueryParams( Query query, QueryContext cxt ) throws QueryException{
		Map<String, ParamInfo> qryParam = query.getParamMap( );
		try{
			if( qryParam == null || cxt == null )
				return;

			Iterator<String> keys = qryParam.keySet( ).iterator( );
			while( keys.hasNext( ) ){
				String key = keys.next( );
				ParamInfo pi = qryParam.get( key );
				
				String value = pi.isFreemarker( ) ? FreeMarkerUtil.process( pi.getValue( ), cxt.getParams( ) ) : pi.getValue( );
				cxt.addQueryParam( key, value );
			}
		}catch( Exception ex ){
			throw new QueryException( ex ).setType( 2 );
		}
	}
	
	private Query loadQuery( String file, String queryId ) throws QueryException {
		// The file is resolved relative to configRoot, and the check reports the absolute path
		// before any attempt to open it.
		File f = new File( this.configRoot, file );
		if( !f.exists( ) || !f.isFile( ) )
			throw new QueryException( null, "配置文件 [" +f.getAbsolutePath( ) +"] 不存在，无法装载查询 [" + queryId + "]" ).setType( 0 );
		try( InputStream in = new FileInputStream( f ) ){
			return loadQuery( file, in, queryId);
		}catch( QueryException qe ){
			throw qe;
		}catch( Exception e ){
			throw new QueryException( e ).setType( 0 );
		}
	}
	
	private Query loadResourceQuery( String file, String queryId ) throws QueryException {
		// Class.getResourceAsStream treats a leading "/" as a classpath-root path and otherwise
		// resolves relative to this class's package. A missing resource gives a null stream, which
		// the parser rejects; that error is wrapped as type 0.
		try( InputStream in = QueryConfig.class.getResourceAsStream( file ) ){
			return loadQuery( file, in, queryId );
		}catch( QueryException qe ){
			throw qe;
		}catch( Exception e ){
			throw new QueryException( e ).setType( 0 );
		}
	}
	
	public Query loadQuery( String name, InputStream in, String queryId ) throws QueryException {
		// Each call uses a new handler, so no parse state carries over between loads.
		ConfigHandler handler = new ConfigHandler( name, queryId );
		try {
			saxFactory.newSAXParser( ).parse( in, handler);
		}catch (Exception e) {
			throw (new QueryException( e ).setType( 0 ) );
		}
		
		Query qry = handler.getQuery( );
		if( qry == null )
			throw new QueryException( null, "配置文件 [" + name +"] 中不存在id为 ["+queryId+"] 的查询" ).setType( 0 );
		
		return qry;
	}
	/**
	 * 解析内容
	 */
	public Query loadQuery( String name, String queryXml, String queryId ) throws QueryException{
		// Same as the stream variant, but parses an XML string held in memory.
		ConfigHandler handler = new ConfigHandler( name, queryId );
		try {
			saxFactory.newSAXParser( ).parse( new InputSource( new StringReader( queryXml ) ), handler);
		}catch (Exception e) {
			throw (new QueryException( e ).setType( 0 ) );
		}
		
		Query qry = handler.getQuery( );
		if( qry == null )
			throw new QueryException( null, "传入的查询配置格式不正确" ).setType( 0 );
		
		return qry;		
	}	
	
	/**
	 * Builds Query objects from query, stmt, param and processor elements. In CONFIG_RESOURCE mode
	 * it keeps only the query whose id equals queryId, ignoring case, and sets end at the next
	 * query element so later content is ignored. In other modes it stores each finished query in
	 * QUERY_CACHE under its code.
	 */
	private class ConfigHandler extends DefaultHandler  {
		private String file = null;
		private String queryId = null;
		private Query currentQry = null;
		private ProcessorInfo processorInfo = null;
		private boolean end = false;
		
		/**
		 * SAX may deliver an element's text in several characters calls, so chunks are appended
		 * here and trimmed in endElement.
		 */
		private String tmpContent = "";
		
		private ParamInfo currentParam = null;
		
		/**
		 * True right after a query element starts, so the first text chunk replaces leftover text
		 * instead of being appended to it.
		 */
		private boolean isNewQuery = true;
		
		private ConfigHandler( String file, String queryId ){
			this.file = file;
			this.queryId = queryId;
		}
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if( "query".equalsIgnoreCase( qName ) ){
				//query开始
				isNewQuery = true;
				
				// A query built earlier: in resource mode it is the requested one, so parsing is
				// marked finished; otherwise it is cached before the next one replaces it.
				if( currentQry != null ){
					if( LOAD_MODE == QueryConfig.CONFIG_RESOURCE ){
						end = true;
						return;
					}
					QUERY_CACHE.get( file ).put( currentQry.getCode( ), currentQry );
				}

				String id = attributes.getValue( "id" );
				
				if( StringUtil.isNull( id ) )
					return;

				if( LOAD_MODE == CONFIG_RESOURCE ){
					if( !id.equalsIgnoreCase( queryId) )
						return;
				}
				String exe = attributes.getValue( "exe" );
				String type = attributes.getValue( "type" );
				String exeClass = attributes.getValue( "exe_class" );
				String result = attributes.getValue("result");
				currentQry = new Query( );
				currentQry.setFile( file );
				currentQry.setCode( id );
				// exe takes precedence; type is the fallback executor name.
				currentQry.setExecutor( StringUtil.isNull( exe ) ? type : exe );
				currentQry.setExecutor_class( exeClass );
				currentQry.setResult(result);
				//继承的父查询
				currentQry.setExtendQuery( attributes.getValue("extends") );
			}else if( "stmt".equalsIgnoreCase( qName ) ){
				//stmt开始
			}else if( "param".equalsIgnoreCase( qName ) ){
				//param开始
				currentParam = new ParamInfo( );
				currentParam.setName( attributes.getValue( "name" ) );
	
				//未显式设为false时默认支持freemarker
				currentParam.setFreemarker(!"false".equalsIgnoreCase( attributes.getValue( "freemarker" ) ));
			}else if( "processor".equalsIgnoreCase( qName ) ){
				//processor开始
				processorInfo = new ProcessorInfo( );
				processorInfo.setName( attributes.getValue( "name" ) );
				processorInfo.setType( attributes.getValue( "type" ) );
				processorInfo.setSeq( attributes.getValue( "seq" ) );
				processorInfo.setTrans( attributes.getValue( "trans" ) );
				processorInfo.setBreakOnError( attributes.getValue( "break" ) );
				processorInfo.setClassName( attributes.getValue( "class" ) );
			}
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException {
			String str  = new String( ch, start, length );
			if( str != null ){
				if( !isNewQuery ){
					tmpContent += str;
				}else{
					tmpContent = str;
				}
			}
			isNewQuery = false;
		}
		
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			tmpContent = tmpContent == null ? "" : tmpContent.trim( );
			
			// The last query in a file has no following query element, so it is cached when the
			// root element closes.
			if( "query-config".equalsIgnoreCase( qName ) ){
				if( currentQry != null && LOAD_MODE != QueryConfig.CONFIG_RESOURCE )
					QUERY_CACHE.get( file ).put( currentQry.getCode( ), currentQry );
			}else if( "stmt".equalsIgnoreCase( qName ) ){
				if( currentQry == null || end ){
					tmpContent = "";
					return;
				}
				currentQry.setStmt( tmpContent );
				tmpContent = "";
			}else if( "param".equalsIgnoreCase( qName ) ){
				if( currentParam == null )
					return;
				currentParam.setValue( tmpContent );
				// A param inside a processor becomes a name/value pair of that processor;
				// otherwise it is added to the query.
				if( processorInfo != null ){
					if( currentQry == null || end )
						return;
					processorInfo.addParam( currentParam.getName( ), currentParam.getValue( ) );
				}else{
					if( currentQry == null || end )
						return;
					currentQry.addParam( currentParam );
				}
				tmpContent = "";
				currentParam = null;
			}else if( "processor".equalsIgnoreCase( qName ) ){
				if( currentQry != null && !end )
					currentQry.addProcessor( processorInfo );
				// Cleared so that params after this element attach to the query again.
				processorInfo = null;
			}
		}

		public Query getQuery( ){
			return currentQry;
		}
	}

	/**
	 * An exact key wins, so a key that itself contains a dot is found directly. Otherwise the name
	 * is split on dots and walked through Maps or bean properties. With params {user: {id: 5}},
	 * "user.id" yields 5, and a null anywhere along the path returns null.
	 */
	private Object getParamValue( String nameExp, Map<String, Object> params ) throws QueryException{
		if( params.containsKey( nameExp ) )
			return params.get( nameExp );
		
		try{
			String[] names = nameExp.split( "\\." );
			Object currentObj = null;
			for( int i = 0;i < names.length; i ++ ){
				String name = names[i].trim( );
				if( i == 0 ){
					currentObj = params.get( name );
				}else if( currentObj == null ){
					break;
				}else{
					if( currentObj instanceof Map<?,?> ){
						//Map类型
						currentObj = ((Map<?,?>)currentObj).get( name );
					}else{
						//bean类型
						currentObj = PropertyUtil.getProperty(currentObj, name );
					}
				}
			}
			return currentObj;
		}catch( Exception ex ){
			throw new QueryException( ex ).setType( 2 );
		}
	}
	
	/**
	 * Prints 8, the index of the last slash in the sample path, followed by the
	 * function-placeholder pattern.
	 */
	public static void main( String[] args ) throws Exception{
		String str = "/com/lll/zzz.xml";
		System.out.println( str.lastIndexOf( "/" ) );
		System.out.println( new QueryConfig( "" ).funcReg );
	}
}
