/*
 * Serves the tasklet bean RPC calls behind the GWT customizers and runtime viewers. Every request
 * passes through service, which answers 401 unless the HTTP session holds a logged-in user, and
 * binds that user to the thread only for the length of the call. Input beans come from the task
 * model at an effective date, falling back to the tasklet type's default bean, and are saved
 * through TaskBeanAccess with that date. Runtime calls return the run's two stored beans plus a
 * status read from the tasklet log. Every returned bean must be IsSerializable, and every failure
 * is logged and turned into a client exception that carries its message.
 */
package dranovel.jobserver.gwt.rpc;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.nortera.bundle.client.rpc.TaskletBeanRPC;
import org.nortera.bundle.client.rpc.TaskletStatus;
import org.nortera.services.client.rpc.UniversalClientRemoteException;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.access.LogAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.core.flow.dba.BlobUtil;
import dranovel.jobserver.core.flow.dba.ServerJobFactory;
import dranovel.jobserver.core.flow.dba.TaskModelRO;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.jobserver.util.Schema;
import dranovel.jobserver.util.TBCLCache;
import dranovel.jobserver.util.TBClassloadException;
import dranovel.jobserver.util.TBClassloadHandler;
import dranovel.wgf.acl.UserThreadLocal;
import dranovel.wgf.base.AuthInstance;

/**
 * Serves TaskletBeanRPC, the tasklet beans of the GWT customizers and runtime viewers, to users
 * logged in to a web application of the same HTTP session (the editor or the tracker whose frame
 * holds the weblet). Input beans are read from and stored with the tasklet (its versions by
 * effective date); a run's beans are those the run stored. Beans are decoded with the class loader
 * of the tasklet's bundle.
 */
public class TaskletBeanRPCServlet extends RemoteServiceServlet implements TaskletBeanRPC
{
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest oReq, HttpServletResponse oResp) throws ServletException, IOException
    {
        // getSession(false) never creates a session, so a request without one gets a null user and
        // is refused before any RPC payload is decoded.
        String stUser = getLoggedInUser(oReq.getSession(false));
        if (stUser == null)
        {
            oResp.sendError(HttpServletResponse.SC_UNAUTHORIZED, AuthInstance.LOGIN_REFUSED_MSG);
            return;
        }
        // The user is set before super.service, so the RPC method and all it calls can read it
        // from UserThreadLocal. The finally clears it, so a later request on the same thread does
        // not inherit it.
        UserThreadLocal.setUsername(stUser);
        try
        {
            super.service(oReq, oResp);
        }
        finally
        {
            UserThreadLocal.setUsername(null);
        }
    }

    /** The user logged in to one of the session's web applications, or null. */
    static String getLoggedInUser(HttpSession oSession)
    {
        if (oSession == null)
            return null;
        // Every attribute is scanned and the first AuthInstance with a user wins. When several web
        // applications are logged in, the name depends on enumeration order.
        for (Enumeration<String> e = oSession.getAttributeNames(); e.hasMoreElements();)
        {
            Object o = oSession.getAttribute(e.nextElement());
            if (o instanceof AuthInstance && ((AuthInstance) o).getUser() != null)
                return ((AuthInstance) o).getUser().getName();
        }
        return null;
    }

    /** The policy of the module's compile that JSSerializationPolicyFinder read, else the one beside the module. */
    @Override
    protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest oReq, String stModuleBaseURL, String stStrongName)
    {
        JSSerializationPolicyFinder oFinder = JSSerializationPolicyFinder.getInstance();
        // getInstance is null until initInstance has run. Then, and for an unknown strong name,
        // GWT's default lookup by module base URL is used.
        SerializationPolicy oPolicy = oFinder == null ? null : oFinder.getSerializationPolicy(stStrongName);
        return oPolicy != null ? oPolicy : super.doGetSerializationPolicy(oReq, stModuleBaseURL, stStrongName);
    }

    public IsSerializable loadInputBean(String stTaskType, long lJobId, long lTaskId, long lEffDate)
    {
        try
        {
            // The handler is fetched first, so an unknown tasklet type fails before any database
            // work. Its tasklet class loader is also what decodes the bean XML below.
            TBClassloadHandler oHandler = TBCLCache.getInstance().getHandler(stTaskType);
            TaskModelRO oTask;
            // The connection only covers the read; it is closed before the bean is decoded.
            DbConnection oCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            try
            {
                oTask = new ServerJobFactory().readTaskModel(oCon, lJobId, lTaskId);
            }
            finally
            {
                oCon.close();
            }
            String stXml = null;
            // a tasklet whose type is being changed starts from a new bean of the new type
            if (oTask != null && stTaskType.equals(oTask.getType()))
                stXml = oTask.getInputBeanXml(lEffDate < 0 ? new Date() : new Date(lEffDate));
            // The XML is null when the task is missing, its type differs from stTaskType, or no
            // bean is found for that date. In each of these cases the type's default input bean is
            // returned.
            Object oBean = stXml == null ? oHandler.getDefaultInputBean()
                : BlobUtil.decodeJavaBean(stXml.toCharArray(), oHandler.getTaskletClazz().getClassLoader());
            return toClient(oBean, stTaskType);
        }
        catch (TBClassloadException | SQLException | IOException e)
        {
            // failure logs the cause and returns the exception, so it is thrown here.
            throw failure("Not able to load the input bean of tasklet " + lTaskId + " of job " + lJobId, e);
        }
    }

    public void saveInputBean(String stTaskType, long lJobId, long lTaskId, long lEffDate, boolean bApp, IsSerializable oBean)
    {
        if (oBean == null)
            throw new UniversalClientRemoteException("No input bean to save");
        TaskModelW oModel = new TaskModelW(lJobId, lTaskId);
        oModel.setType(stTaskType);
        // The calendar starts at the current time; only a non-negative lEffDate replaces it. So -1
        // saves the bean as effective from now.
        Calendar calEffective = Calendar.getInstance();
        if (lEffDate >= 0)
            calEffective.setTimeInMillis(lEffDate);
        oModel.setInputBean(oBean, calEffective);
        try
        {
            // The handler itself is not used; the call only makes an unknown tasklet type fail
            // before the update transaction starts.
            TBCLCache.getInstance().getHandler(stTaskType);
            new TaskBeanAccess().updateTaskBeanTX(oModel, !bApp);
        }
        catch (TBClassloadException | ServerTxException e)
        {
            throw failure("Not able to save the input bean of tasklet " + lTaskId + " of job " + lJobId, e);
        }
    }

    public IsSerializable[] loadRuntimeBeans(String stTaskType, long lRunId, long lTaskId)
    {
        try
        {
            LogAccess oAccess = new LogAccess();
            // The client reads the result by position: [0] is the LogAccess bean for flag false,
            // [1] the bean for flag true, [2] the status. Either bean may be null, since toClient
            // lets null through.
            return new IsSerializable[] {toClient(oAccess.getTaskBeanData(lRunId, lTaskId, stTaskType, false), stTaskType),
                toClient(oAccess.getTaskBeanData(lRunId, lTaskId, stTaskType, true), stTaskType), readStatus(lRunId, lTaskId)};
        }
        catch (ServerTxException | SQLException e)
        {
            throw failure("Not able to load tasklet " + lTaskId + " of run " + lRunId, e);
        }
    }

    private static TaskletStatus readStatus(long lRunId, long lTaskId) throws SQLException
    {
        TaskletStatus oStatus = new TaskletStatus();
        DbConnection oCon = RemoteAppResourceProxy.getInstance().getDbConnection();
        try
        {
            // The statement is closed in the inner finally and the connection in the outer one, so
            // both are released even when the query throws.
            PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement("SELECT iexitstatus, iuserexitvalue, stuserexitmsg,"
                    + " dtenter, dtexit FROM " + Schema.TB_LOG + " WHERE idrun=? AND idop=?");
            try
            {
                oPs.setLong(1, lRunId);
                oPs.setLong(2, lTaskId);
                ResultSet oRs = oPs.executeQuery();
                // With no log row for the run and tasklet, the status keeps whatever TaskletStatus
                // starts with.
                if (oRs.next())
                {
                    oStatus.setExitStatus(oRs.getInt(1));
                    int iUserExit = oRs.getInt(2);
                    // getInt returns 0 for SQL NULL, so wasNull must be read right after it;
                    // otherwise an unset user exit value would show as 0.
                    oStatus.setUserExitStatus(oRs.wasNull() ? null : Integer.valueOf(iUserExit));
                    oStatus.setUserExitMsg(oRs.getString(3));
                    long lEnter = oRs.getLong(4);
                    // A NULL enter or exit time is reported as -1 instead of 0.
                    oStatus.setStartTime(oRs.wasNull() ? -1L : lEnter);
                    long lExit = oRs.getLong(5);
                    oStatus.setEndTime(oRs.wasNull() ? -1L : lExit);
                }
            }
            finally
            {
                oPs.close();
            }
        }
        finally
        {
            oCon.close();
        }
        return oStatus;
    }

    /** The bean as the browser gets it: only IsSerializable beans cross GWT RPC. */
    private static IsSerializable toClient(Object oBean, String stTaskType)
    {
        // null passes through unchanged, so a missing bean reaches the client as null and not as
        // an error.
        if (oBean != null && !(oBean instanceof IsSerializable))
            throw new UniversalClientRemoteException("The bean " + oBean.getClass().getName() + " of tasklet type "
                + stTaskType + " is not IsSerializable, so no GWT UI can show it");
        return (IsSerializable) oBean;
    }

    private UniversalClientRemoteException failure(String stMsg, Exception e)
    {
        log(stMsg, e);
        // The browser gets only the text, for example "Not able to load tasklet 7 of run 42:
        // <cause message>"; the stack trace stays in the servlet log.
        return new UniversalClientRemoteException(stMsg + ": " + e.getMessage());
    }
}
