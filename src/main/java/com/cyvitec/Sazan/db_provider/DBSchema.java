package com.cyvitec.Sazan.db_provider;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Declaration of the database: its tables with their columns, foreign-key references and
 * indexes, and the views made at run time. from() builds the FROM clause of a query over several
 * tables by joining them along the references.
 */
public class DBSchema
{
    /**
     * A table name in a projection element: the word in front of a dot, e.g. "scales" in
     * "scales.name" or in "count(scales.name)".
     */
    private static final Pattern COLLECTION_NAME = Pattern.compile("(?<![\\w.])([A-Za-z_]\\w*)\\s*\\.");

    public static class Column
    {
        public final String name;
        public final String type;

        public Column(String name, String type)
        {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Foreign key: column of the declaring table refers to refColumn of table.
     */
    public static class Reference
    {
        public enum Action
        {
            CASCADE
        }

        final String m_column;
        final String m_refColumn;
        final Table m_table;
        final Action m_action;

        public Reference(String column, String refColumn, Table table, Action action)
        {
            m_column = column;
            m_refColumn = refColumn;
            m_table = table;
            m_action = action;
        }
    }

    public static class Index
    {
        final String[] m_columns;

        public Index(String[] columns)
        {
            m_columns = columns;
        }
    }

    public static class Table
    {
        private final String m_name;
        private final Column[] m_columns;
        private final Reference[] m_references;
        private final Index[] m_indexes;
        private final Index[] m_unique;

        public Table(String name, Column[] columns, Reference[] references, Index[] indexes)
        {
            this(name, columns, references, indexes, null);
        }

        public Table(String name, Column[] columns, Reference[] references, Index[] indexes, Index[] unique)
        {
            m_name = name;
            m_columns = columns;
            m_references = references != null ? references : new Reference[0];
            m_indexes = indexes != null ? indexes : new Index[0];
            m_unique = unique != null ? unique : new Index[0];
        }

        public String name()
        {
            return m_name;
        }

        /**
         * CREATE TABLE IF NOT EXISTS, so a migration step that creates a table the chain has
         * already built goes on.
         */
        public String creator()
        {
            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(m_name).append(" (");
            for (int i = 0; i != m_columns.length; i++)
            {
                if (i != 0)
                    sb.append(", ");
                sb.append(m_columns[i].name).append(" ").append(m_columns[i].type);
            }
            for (Reference reference : m_references)
            {
                sb.append(", FOREIGN KEY (").append(reference.m_column).append(") REFERENCES ")
                        .append(reference.m_table.name()).append(" (").append(reference.m_refColumn)
                        .append(") ON DELETE ").append(reference.m_action.name());
            }
            return sb.append(");").toString();
        }

        public String[] indexCreators()
        {
            List<String> creators = new ArrayList<>();
            for (Index index : m_indexes)
                creators.add("CREATE INDEX IF NOT EXISTS " + indexName(index, false) + " ON " + m_name
                        + " (" + String.join(", ", index.m_columns) + ");");
            for (Index index : m_unique)
                creators.add("CREATE UNIQUE INDEX IF NOT EXISTS " + indexName(index, true) + " ON " + m_name
                        + " (" + String.join(", ", index.m_columns) + ");");
            return creators.toArray(new String[0]);
        }

        public Set<String> indexes()
        {
            Set<String> names = new LinkedHashSet<>();
            for (Index index : m_indexes)
                names.add(indexName(index, false));
            for (Index index : m_unique)
                names.add(indexName(index, true));
            return names;
        }

        public String[] columns()
        {
            String[] names = new String[m_columns.length];
            for (int i = 0; i != m_columns.length; i++)
                names[i] = m_columns[i].name;
            return names;
        }

        private String indexName(Index index, boolean unique)
        {
            return (unique ? "unique_" : "index_") + m_name + "_" + String.join("_", index.m_columns);
        }
    }

    /**
     * A view made at run time: its projection and the SELECT that defines it.
     */
    public static class View
    {
        final String m_name;
        final String[] m_projection;
        final String m_query;

        public View(String name, String[] projection, String query)
        {
            m_name = name;
            m_projection = projection;
            m_query = query;
        }
    }

    /**
     * The projection names a table or view the schema does not have, or none at all.
     */
    public static class UnknownCollections extends Exception
    {
        public UnknownCollections(String message)
        {
            super(message);
        }
    }

    /**
     * The projection names tables that no chain of references joins.
     */
    public static class UnLinkedCollections extends Exception
    {
        public UnLinkedCollections(String message)
        {
            super(message);
        }
    }

    /**
     * One step along a reference: the table reached and the join condition.
     */
    private static class Link
    {
        final String m_table;
        final String m_on;

        Link(String table, String on)
        {
            m_table = table;
            m_on = on;
        }
    }

    private final Map<String, Table> m_tables = new LinkedHashMap<>();
    private final Map<String, View> m_views = new HashMap<>();
    private final Map<String, List<Link>> m_links = new HashMap<>();

    public DBSchema(Table[] tables)
    {
        for (Table table : tables)
        {
            m_tables.put(table.name(), table);
            m_links.put(table.name(), new ArrayList<Link>());
        }
        for (Table table : tables)
            for (Reference reference : table.m_references)
            {
                String on = table.name() + "." + reference.m_column + " = "
                        + reference.m_table.name() + "." + reference.m_refColumn;
                m_links.get(table.name()).add(new Link(reference.m_table.name(), on));
                if (m_links.containsKey(reference.m_table.name()))
                    m_links.get(reference.m_table.name()).add(new Link(table.name(), on));
            }
    }

    public Collection<Table> tables()
    {
        return Collections.unmodifiableCollection(m_tables.values());
    }

    public void regView(View view)
    {
        m_views.put(view.m_name, view);
    }

    public void dropView(String name)
    {
        m_views.remove(name);
    }

    /**
     * The FROM clause for a projection whose elements name their tables, e.g. "scales.name" or
     * "SUM(web_user_intersts.weight) AS c". The first named table comes first; every other one is
     * joined along the shortest chain of references from the tables already joined, and the
     * tables on that chain are joined as well.
     */
    public String from(String[] projection) throws UnknownCollections, UnLinkedCollections
    {
        Set<String> named = new LinkedHashSet<>();
        if (projection != null)
            for (String element : projection)
            {
                Matcher m = COLLECTION_NAME.matcher(element);
                while (m.find())
                    named.add(m.group(1));
            }
        if (named.isEmpty())
            throw new UnknownCollections("no collection named in the projection");
        List<String> unknown = new ArrayList<>();
        for (String name : named)
            if (!m_tables.containsKey(name) && !m_views.containsKey(name))
                unknown.add(name);
        if (!unknown.isEmpty())
            throw new UnknownCollections("unknown collections: " + unknown);

        Set<String> joined = new LinkedHashSet<>();
        StringBuilder sb = new StringBuilder();
        for (String target : named)
        {
            if (joined.isEmpty())
            {
                joined.add(target);
                sb.append(target);
                continue;
            }
            if (joined.contains(target))
                continue;
            // Breadth-first search from all joined tables; found holds the link that reached a table.
            Map<String, Link> found = new HashMap<>();
            Map<String, String> previous = new HashMap<>();
            ArrayDeque<String> queue = new ArrayDeque<>(joined);
            while (!queue.isEmpty() && !found.containsKey(target))
            {
                String table = queue.poll();
                List<Link> links = m_links.get(table);
                if (links == null)
                    continue;
                for (Link link : links)
                    if (!joined.contains(link.m_table) && !found.containsKey(link.m_table))
                    {
                        found.put(link.m_table, link);
                        previous.put(link.m_table, table);
                        queue.add(link.m_table);
                    }
            }
            if (!found.containsKey(target))
                throw new UnLinkedCollections("no reference links " + target + " to " + joined);
            List<String> path = new ArrayList<>();
            for (String table = target; !joined.contains(table); table = previous.get(table))
                path.add(0, table);
            for (String table : path)
            {
                sb.append(" JOIN ").append(table).append(" ON ").append(found.get(table).m_on);
                joined.add(table);
            }
        }
        return sb.toString();
    }
}
