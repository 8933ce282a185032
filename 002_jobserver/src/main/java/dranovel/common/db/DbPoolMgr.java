package dranovel.common.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * A bounded pool of JDBC connections. At most max connections are open at once; init of them are
 * opened up front, and up to hold idle ones are kept when given back (others are closed). A caller
 * asking while all max are lent out waits until one comes back. Every connection handed out has
 * autoCommit on and has passed the manager's test statement.
 */
public class DbPoolMgr
{
    private final DbManager _oManager;
    private final int _iMax;
    private final int _iHold;
    private final LinkedList<Connection> _oIdle = new LinkedList<Connection>();
    private int _iOpen = 0;
    private boolean _bDestroyed = false;

    /** A pool of up to iMaxSize connections, none opened up front, all kept when idle. */
    public DbPoolMgr(DbManager oManager, int iMaxSize)
    {
        this(oManager, iMaxSize, 0, iMaxSize);
    }

    /** Init or hold below zero mean none and max. */
    public DbPoolMgr(DbManager oManager, int iMaxSize, int iInitSize, int iHoldSize)
    {
        _oManager = oManager;
        _iMax = Math.max(1, iMaxSize);
        _iHold = iHoldSize < 0 ? _iMax : Math.min(iHoldSize, _iMax);
        int iInit = Math.min(Math.max(0, iInitSize), _iMax);
        for (int i = 0; i < iInit; i++)
        {
            try
            {
                _oIdle.add(_oManager.openJdbcConnection());
                _iOpen++;
            }
            catch (SQLException e)
            {
                // The database is not up yet; connections are opened when asked for.
                break;
            }
        }
    }

    public DbConnection getDbConnection() throws SQLException
    {
        while (true)
        {
            Connection oCon = null;
            synchronized (this)
            {
                if (_bDestroyed)
                    throw new SQLException("connection pool is closed");
                if (!_oIdle.isEmpty())
                {
                    oCon = _oIdle.removeFirst();
                }
                else if (_iOpen < _iMax)
                {
                    _iOpen++;
                }
                else
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                        throw new SQLException("interrupted while waiting for a free connection");
                    }
                    continue;
                }
            }
            if (oCon != null)
            {
                if (_oManager.isValid(oCon))
                    return new DbConnection(oCon, this);
                discard(oCon);
                continue;
            }
            try
            {
                return new DbConnection(_oManager.openJdbcConnection(), this);
            }
            catch (SQLException e)
            {
                synchronized (this)
                {
                    _iOpen--;
                    notifyAll();
                }
                throw e;
            }
        }
    }

    void release(Connection oCon)
    {
        boolean bKeep = false;
        try
        {
            if (!oCon.isClosed())
            {
                if (!oCon.getAutoCommit())
                {
                    oCon.rollback();
                    oCon.setAutoCommit(true);
                }
                bKeep = true;
            }
        }
        catch (SQLException e)
        {
            bKeep = false;
        }
        synchronized (this)
        {
            if (bKeep && !_bDestroyed && _oIdle.size() < _iHold)
            {
                _oIdle.add(oCon);
                notifyAll();
                return;
            }
        }
        discard(oCon);
    }

    private void discard(Connection oCon)
    {
        try
        {
            oCon.close();
        }
        catch (SQLException e)
        {
            // already unusable
        }
        synchronized (this)
        {
            _iOpen--;
            notifyAll();
        }
    }

    /** Closes the idle connections; connections still lent out are closed when given back. */
    public void destroy()
    {
        LinkedList<Connection> oIdle;
        synchronized (this)
        {
            _bDestroyed = true;
            oIdle = new LinkedList<Connection>(_oIdle);
            _oIdle.clear();
        }
        for (Connection oCon : oIdle)
            discard(oCon);
    }
}
