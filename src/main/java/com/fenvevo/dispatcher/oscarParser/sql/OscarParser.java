/*
 * Classifies one SQL command for a dispatcher as a Statement subtype: begin, end, set, select,
 * transaction or other. The constructor normalises the text and parses it once, keeping the
 * ParseResult that every later call reads. doParse is the entry point. It runs parse, which
 * decides from the parse flags, the first word, the connection's auto-commit and update state and
 * a strategy value. It then stamps the normalised text onto the result.
 */
package com.fenvevo.dispatcher.oscarParser.sql;

import com.fenvevo.dispatcher.entity.DispatchConnection;
import com.fenvevo.dispatcher.parser.ParseException;
import com.fenvevo.dispatcher.parser.statement.BeginStatement;
import com.fenvevo.dispatcher.parser.statement.EndStatement;
import com.fenvevo.dispatcher.parser.statement.OtherStatement;
import com.fenvevo.dispatcher.parser.statement.SelectStatement;
import com.fenvevo.dispatcher.parser.statement.SetStatement;
import com.fenvevo.dispatcher.parser.statement.Statement;
import com.fenvevo.dispatcher.parser.statement.TransactionStatement;
import com.fenvevo.util.OSQLException;
import com.fenvevo.util.OscarSqlProcessor;
import com.fenvevo.util.Word;

import java.sql.SQLException;
import java.util.List;

/**
 * 语句解析类。
 */
public class OscarParser {

    /**
     * 待解析的语句文本（已去掉结尾的分号）。
     */
    private String commandText = "";

    /**
     * 语句的解析结果。
     */
    private OscarSqlProcessor.ParseResult pr;

    /**
     * 初始化解析类。
     *
     * @param sql 供解析的SQL字符串
     */
    public OscarParser(final String sql) {
        // Trims the text, then drops one trailing semicolon only: " select 1; " becomes "select
        // 1", while "select 1;;" becomes "select 1;".
        commandText = sql.trim().endsWith(";") ? sql.trim()
                .substring(0, sql.trim().length() - 1) : sql.trim();
        try {
            pr = OscarSqlProcessor.parsing(commandText, true);
        } catch (OSQLException e) {
            pr = new OscarSqlProcessor.ParseResult();
        }
    }

    /**
     * 判断当前语句是否是查询语句。
     *
     * @return 当前语句是否是查询语句
     */
    public boolean isSelectSql() {
        return pr.isSelectSql();
    }

    /**
     * 对语句进行解析。
     *
     * @param dispatchConnection 连接对象
     * @param strategyValue 策略值
     * @return 解析出来的结果对象
     * @throws ParseException 解析异常
     */
    public Statement doParse(final DispatchConnection dispatchConnection, final String strategyValue)
            throws ParseException {

        // Any exception from parse, checked or runtime, reaches the caller only as a wrapped
        // ParseException, and the command text is set only on success.
        try {
            final Statement statement = parse(dispatchConnection, strategyValue);
            statement.setCommandText(commandText);
            return statement;
        } catch (Exception ex) {
            throw new ParseException(ex);
        }
    }

    /**
     * 具体的解析处理函数。
     *
     * @param dispatchConnection 连接对象
     * @param strategyValue 策略值
     * @return 解析结果对象
     * @throws SQLException SQL异常
     */
    public final Statement parse(final DispatchConnection dispatchConnection, final String strategyValue) throws SQLException {
        // These flag checks run before the first word is read, so such statements become
        // OtherStatement whatever the connection state or strategy.
        if (pr.isRowReturningNonSelect() || pr.isDdlSql() || pr.isDmlSql()
                || pr.isSelectForUpdate()) {
            return new OtherStatement();
        }

        //解析所有的词素。
        final List<Word> allWords = pr.getAllWords();

        //第一位置的单词。
        final String firstWordText = allWords.get(0).getTokentext();

        // Only the first token is compared, and case is ignored, so "BEGIN" or "Commit" also
        // match.
        if ("begin".equalsIgnoreCase(firstWordText)) {
            //启动事务
            return new BeginStatement();
        } else if ("commit".equalsIgnoreCase(firstWordText)
                || "rollback".equalsIgnoreCase(firstWordText)) {
            //结束事务。
            return new EndStatement();
        } else if ("set".equalsIgnoreCase(firstWordText)
                || "reset".equalsIgnoreCase(firstWordText)) {
            //全局变量的控制
            return new SetStatement();
        } else {
            // From here the choice depends first on auto-commit, then on whether the connection
            // already has an update, then on the strategy value.
            final boolean autoCommit = dispatchConnection.getAutoCommit();
            if (autoCommit) {
                //自动提交模式
                if (pr.isSelectSql()) {
                    //DQL语句
                    //判断其是否有聚合函数。
                    if (!(pr.hasAggFunctionInSelect()
                            && !dispatchConnection
                            .isDispatchAggFunction())) {
                        // The condition means "no aggregate in the select list, or the connection
                        // dispatches aggregates". An aggregate select where isDispatchAggFunction
                        // is false skips this return and ends at the final OtherStatement.
                        return new SelectStatement();
                    }
                } else {
                    //非DQL语句
                    return new OtherStatement();
                }
            } else {
                //非自动提交模式
                if (dispatchConnection.isHasUpdate()) {
                    //已有更新操作
                    return new TransactionStatement();

                } else {
                    //没有更新操作
                    if ("2".equals(strategyValue)) {
                        // Only strategy "2" lets a read in a transaction with no prior update
                        // become a SelectStatement, under the same aggregate rule as above.
                        if (pr.isSelectSql()) {
                            //DQL语句
                            //判断其是否有聚合函数。
                            if (!(pr.hasAggFunctionInSelect()
                                    && !dispatchConnection
                                    .isDispatchAggFunction())) {
                                return new SelectStatement();
                            } else {
                                //有聚合函数
                                return new TransactionStatement();
                            }
                        } else {
                            //非DQL语句
                            if (pr.isRowReturningNonSelect()) {
                                return new TransactionStatement();
                            } else {
                                return new TransactionStatement();
                            }
                        }
                    } else {
                        // Any other strategy value, null included, gives TransactionStatement.
                        return new TransactionStatement();
                    }
                }

            }
        }
        // Reached only in auto-commit mode, by a select whose aggregate the connection does not
        // dispatch.
        return new OtherStatement();
    }
}
